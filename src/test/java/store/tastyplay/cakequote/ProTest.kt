/*
 * Runs the PRO purchase dialog under Robolectric against PayServiceStub, a local HTTPS server
 * started in init before the activity rule creates MainActivity. Each test opens the dialog
 * through a gated CSV action, clicks its buttons and reads the status line under the consent
 * boxes. Requests run in the background and post back to the main looper, so settle() waits until
 * that text no longer ends with an ellipsis. Request bodies are read back from
 * PayServiceStub.requests. The server keeps orders pending unless a test calls setState, and it
 * refuses every licence request.
 */
package store.tastyplay.cakequote

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PayServiceStub

/** The PRO dialog that ProController builds, run against the purchase-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProTest {
    /**
     * up() returns early when the server already runs, so the server starts once per JVM and every
     * test class may call this.
     */
    init { PayServiceStub.up() }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private lateinit var dialog: AlertDialog
    private lateinit var status: TextView
    private val dataConsent = "Согласен(на) на обработку и передачу данных для оплаты и доступа согласно отдельному согласию"
    private val pending = "Lava ещё не подтвердила оплату. Если уже платили, не платите снова. Подождите и проверьте позже; если не платили, можно продолжить сохранённый счёт обычной кнопкой."
    private val refused = "Покупка ещё не подтверждена или данные заказа отличаются. Проверьте почту прежнего заказа. Если оплатили, не платите повторно; попробуйте подтверждение позже или напишите в поддержку."

    /** A PRO action without a licence opens the dialog. */
    private fun openPro() {
        // Without a licence, the CSV export opens the PRO dialog.
        app.onNodeWithText("Ингредиенты CSV · PRO").performClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Idling lets the dialog lay out its views before they are searched.
        shadowOf(Looper.getMainLooper()).idle()
        val consent = dialog.view(dataConsent)
        // The status line is taken to be the view right after the data-consent checkbox in the
        // same parent; moving either view breaks every test.
        status = (consent.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(consent) + 1) } as TextView
    }

    /**
     * An ellipsis at the end of the text marks a request that is still running; waitUntil gives up
     * after about ten seconds.
     */
    private fun settle() = waitUntil { !status.text.endsWith("…") }

    private fun press(text: String) {
        dialog.view(text).performClick()
        settle()
    }

    private fun pay() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun consent(email: String) {
        (dialog.view("Ознакомился(ась) с условиями покупки и ценой") as CheckBox).isChecked = true
        (dialog.view(dataConsent) as CheckBox).isChecked = true
        // The first EditText in the dialog is taken as the email field.
        dialog.window!!.decorView.find(EditText::class.java)!!.setText(email)
    }

    /** Answers the second dialog (retry, access code) with its positive button. */
    private fun confirm(input: String? = null) {
        // The latest dialog is the second one, which the previous press opened on top of the PRO
        // dialog.
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        input?.let { second.window!!.decorView.find(EditText::class.java)!!.setText(it) }
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Returns the body of the last request sent to this path, and throws if none was sent.
     */
    private fun lastRequest(path: String) = PayServiceStub.requests.last { it.first == path }.second

    /**
     * Pops the next started activity; it is null when nothing was started, so the !! used after it
     * fails the test.
     */
    private fun openedPage(): Intent = shadowOf(app.activity).nextStartedActivity

    @Test
    fun payOpensTheCheckoutChecksItOnReturnAndContinuesTheSameOrder() {
        openPro()
        // Paying without both consents is refused before any request is sent.
        pay()
        assertEquals("Перед оплатой прочитайте условия покупки и подтвердите их", status.text)
        consent("не почта")
        // A malformed email is refused too.
        pay()
        assertEquals("Укажите свою почту для покупки", status.text)
        consent("anna@example.com")
        pay()
        val page = openedPage()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("app.lava.top", page.data!!.host)
        // The checkout body carries the email, the price the app expects (499) and both consents,
        // all read as strings.
        val checkout = lastRequest("/v1/checkout")
        assertEquals(listOf("anna@example.com", "499", "true", "true"),
            listOf("email", "expectedPriceRub", "purchaseConsent", "dataConsent").map(checkout::getString))
        // Going back to STARTED and then to RESUMED acts as a return from the browser: the dialog
        // checks the order, and the server still reports it pending.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        settle()
        assertEquals(pending, status.text)
        // Paying again reuses the saved order secret rather than creating another order.
        pay()
        assertEquals(checkout.getString("orderSecret"), lastRequest("/v1/checkout").getString("orderSecret"))
        assertEquals("app.lava.top", openedPage().data!!.host)
    }

    @Test
    fun checkPaymentReportsAPendingOrder() {
        openPro()
        // With no purchase saved, the check has no order to ask about.
        press("Проверить оплату")
        assertEquals("Покупка не найдена. Выберите сохранённую копию покупки.", status.text)
        consent("anna@example.com")
        // After a checkout, the saved order exists on the server, still pending.
        pay()
        press("Проверить оплату")
        assertEquals(pending, status.text)
    }

    @Test
    fun newInvoiceOnlyAfterAFailedPaymentAndThePreviousOrderIsChecked() {
        openPro()
        consent("anna@example.com")
        pay()
        openedPage()
        val first = lastRequest("/v1/checkout").getString("orderSecret")
        // A new invoice is refused while the first order is still pending.
        press("Новый счёт после неудачной оплаты")
        confirm()
        assertTrue(status.text.startsWith("Новый счёт недоступен"))
        // Once the first order is marked failed with retry allowed, the next attempt goes through.
        PayServiceStub.setState(first, "failed", retryAllowed = true)
        press("Новый счёт после неудачной оплаты")
        confirm()
        assertEquals("Новая попытка сохранена. Страница Lava открыта; после оплаты вернитесь и проверьте оплату.", status.text)
        val retry = lastRequest("/v1/checkout")
        // The retry names the first secret as the order it replaces and carries a fresh secret of
        // its own; the server then clears retryAllowed on the old order.
        assertEquals(first, retry.getString("retryOfOrderSecret"))
        assertNotEquals(first, retry.getString("orderSecret"))
        assertEquals("app.lava.top", openedPage().data!!.host)
        dialog.dismiss()
        openPro()
        press("Проверить предыдущий заказ")
        assertEquals(refused, status.text)
        // The previous-order check asks for a licence with the first secret, and the server
        // refuses it.
        assertEquals(first, lastRequest("/v1/entitlement").getString("orderSecret"))
    }

    @Test
    fun accessCodeIsCheckedByTheAppThenByTheService() {
        openPro()
        press("Код доступа")
        // Five digits fail the app's own format check, and the refusal shows as an app message,
        // before any licence request.
        confirm("12345")
        assertEquals("Некорректный код доступа", status.text)
        press("Код доступа")
        // Forty-three characters pass the app's check and reach the server, which refuses any
        // licence.
        confirm("A".repeat(43))
        assertEquals(refused, status.text)
        assertEquals("A".repeat(43), lastRequest("/v1/entitlement").getString("orderSecret"))
    }

    @Test
    fun purchaseCopyNeedsAPurchaseAndRestoreRefusesForeignOrUnsignedFiles() {
        openPro()
        // A purchase copy can only be saved once a purchase is confirmed.
        press("Сохранить копию покупки")
        assertEquals("Сначала подтвердите покупку", status.text)
        // This copy has the right format, but its signature cannot be verified.
        val copy = JSONObject().put("format", "native-pro-purchase").put("version", 1).put("orderSecret", "A".repeat(43))
            .put("licence", JSONObject().put("payload", "{}").put("signature", "AAAA"))
        for ((content, message) in listOf(
            """{"format":"backup","version":1}""" to "Нужна копия покупки этого приложения",
            copy.toString() to "Подпись покупки не подтверждена",
        )) {
            dialog.view("Восстановить покупку из файла").performClick()
            // The restore button starts a file picker, which is answered with a temp file holding
            // the test content.
            app.activity.answerPicker(File.createTempFile("purchase", ".json").apply { writeText(content) })
            settle()
            assertEquals(message, status.text)
        }
    }

    @Test
    fun linksOpenTheBrowserAndMail() {
        openPro()
        val pages = mapOf(
            "Условия покупки" to "https://pay.example/apps-pay/terms?app=store.tastyplay.cakequote",
            "Политика конфиденциальности" to "https://pay.example/apps-pay/privacy",
            "Согласие на обработку данных покупки" to "https://pay.example/apps-pay/consent",
            "Помощь Lava: способы оплаты" to "https://faq.lava.top/article/70658",
        )
        // Each link opens a browser view of its address.
        for ((button, address) in pages) {
            press(button)
            val page = openedPage()
            assertEquals(listOf(Intent.ACTION_VIEW, address), listOf(page.action, page.dataString))
        }
        // The support button opens a mail composer through ACTION_SENDTO.
        press("Написать в поддержку")
        val mail = openedPage()
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:support@cakequote.example"), listOf(mail.action, mail.dataString))
    }
}
