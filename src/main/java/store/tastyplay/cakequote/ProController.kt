/*
 * Builds and runs the PRO purchase dialog for one activity. Each button becomes a background
 * request to ProPurchase, and the outcome appears in a status line or a toast. Every request goes
 * through work(), which lets only one block run at a time on a single-thread executor and posts
 * the returned or error text back to the UI thread. Opening checkout sets a flag so that the next
 * onResume checks the payment again. Two activity-result launchers write and read a JSON backup of
 * the purchase. onDestroy drops the status view, stops the executor and unregisters the observer.
 */
package store.tastyplay.cakequote

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Must be constructed before the activity is started, because registerForActivityResult in the
 * field initializers throws if called later.
 */
internal class ProController(private val activity: ComponentActivity) :
    DefaultLifecycleObserver {

    /**
     * A single thread runs blocks in submission order, and with busy it keeps at most one purchase
     * request in flight.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * work() sets this before submitting a block and clears it on the UI thread after the result
     * is shown, so a second tap during a request gets a wait message instead of a second request.
     */
    private val busy = AtomicBoolean(false)
    private val purchase = ProPurchase(activity)
    /**
     * Status line of the open dialog, or null when no dialog is shown. message() falls back to a
     * toast while it is null.
     */
    private var status: TextView? = null
    /**
     * True from launching the checkout browser until the next onResume, which consumes it to run
     * one payment check.
     */
    private var returnedFromCheckout = false

    /**
     * The callback gets null when the user cancels the picker, and then nothing happens.
     */
    private val save = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) work("Сохраняем копию покупки…") {
            // The backup bytes are built on the worker thread before the output stream is opened,
            // so a failing backup() never opens the stream.
            val bytes = purchase.backup()
            // A null stream becomes an exception, and work() shows that exception's message as the
            // result.
            activity.contentResolver.openOutputStream(uri, "w")
                ?.use { it.write(bytes) }
                ?: error("Не удалось открыть файл")
            "Копия покупки сохранена. Храните её в личной папке."
        }
    }

    private val restore = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) work("Восстанавливаем покупку…") {
            // Reads 4 KiB chunks into memory and checks the limit before each write. With 65536
            // bytes already held, a 1-byte chunk throws, while a file of exactly 65536 bytes is
            // accepted.
            val bytes = activity.contentResolver.openInputStream(uri)
                ?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // A backup file larger than 64 KiB is rejected.
                        if (output.size() + n > 64 * 1024)
                            throw IllegalArgumentException("Копия покупки слишком большая")
                        output.write(buffer, 0, n)
                    }
                    output.toByteArray()
                } ?: error("Не удалось открыть копию")
            // Runs only with the whole file in memory. The success text is shown only if restore()
            // returns without throwing.
            purchase.restore(bytes)
            "Покупка восстановлена. PRO открыт."
        }
    }

    /**
     * Registering here means onResume and onDestroy below run for this activity without the
     * activity forwarding them.
     */
    init { activity.lifecycle.addObserver(this) }

    /**
     * Runs on every resume, but only the first resume after opening checkout triggers a check. The
     * flag is cleared first so a later resume does not repeat it.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (returnedFromCheckout) {
            returnedFromCheckout = false
            refresh()
        }
    }
    /**
     * With status cleared, a result that arrives later goes to message(), which shows a toast only
     * if the activity is not finishing. shutdownNow interrupts a running block and drops queued
     * ones.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        status = null
        executor.shutdownNow()
        activity.lifecycle.removeObserver(this)
        ProUi.release(activity)
    }

    /**
     * Returns at once. The block runs on the executor, and its returned string, or the exception's
     * message, becomes the final status text. Call this on the UI thread, because the label is
     * written to the view directly.
     */
    private fun work(label: String, block: () -> String) {
        if (!busy.compareAndSet(false, true)) {
            message("Дождитесь завершения текущего запроса")
            return
        }
        message(label)
        executor.execute {
            // runCatching catches any Throwable from the block, so a failing request still clears
            // busy. An exception without a message gets a generic support text.
            val result = runCatching(block).getOrElse {
                it.message ?: "Операция не завершена. Напишите в поддержку."
            }
            // busy is released just before the result is shown, so a tap handled after the text
            // appears can start a new request.
            activity.runOnUiThread {
                busy.set(false)
                ProUi.revision++
                message(result)
            }
        }
    }

    /**
     * Writes into the dialog's status line when one is showing. Otherwise it shows a long toast,
     * which is skipped while the activity is finishing.
     */
    private fun message(text: String) {
        status?.text = text
        if (status == null && !activity.isFinishing) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
        }
    }

    private fun refresh() = work("Проверяем оплату у Lava…") {
        purchase.checkPayment()
    }

    /**
     * Called from work() blocks on the worker thread, so it hops to the UI thread. The flag is set
     * before startActivity so the return resume runs refresh(). If no activity can handle the URL,
     * the flag is reset.
     */
    private fun openCheckout(url: String) = activity.runOnUiThread {
        try {
            returnedFromCheckout = true
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            returnedFromCheckout = false
            message("Откройте сохранённую оплату обычной кнопкой покупки")
        }
    }

    /**
     * Appends path to the base URL from the build config. A failure to start a browser becomes a
     * status message.
     */
    private fun web(path: String) {
        try {
            activity.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse(BuildConfig.COMMERCE_URL + path)
            ))
        } catch (_: Exception) {
            message("Не удалось открыть браузер")
        }
    }

    /**
     * Builds the whole dialog in code on each call. If purchases are not ready, it shows only an
     * info dialog.
     */
    fun show() {
        if (!purchase.ready) {
            AlertDialog.Builder(activity)
                .setTitle("PRO")
                .setMessage(
                    "Покупка PRO пока не запущена. Один рецепт и базовая калькуляция работают бесплатно."
                )
                .setPositiveButton("Закрыть", null)
                .show()
            return
        }
        // 16 dp in pixels, for example 16 × 2.75 = 44 px. The text padding below is in raw pixels.
        val dp = (activity.resources.displayMetrics.density * 16).toInt()
        // Rows are added in call order, so the order of the text and button calls below is the
        // order on screen.
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp, dp, dp)
        }
        // These helpers create a view, add it to box and return it, so a caller can keep a
        // reference.
        fun text(s: CharSequence) = TextView(activity).apply {
            text = s
            textSize = 15f
            setPadding(0, 8, 0, 8)
            box.addView(this)
        }
        fun button(s: String, action: () -> Unit) = Button(activity).apply {
            this.text = s
            setOnClickListener { action() }
            box.addView(this)
        }

        text("Библиотека рецептов, до 100 заказов и PDF/CSV-калькуляции")
        text(
            "499 ₽ один раз, без подписки. До трёх установок. Покупка подтверждается через интернет; после подтверждения PRO работает до 30 дней офлайн. Рецепты, заказы и калькуляции остаются на устройстве."
        )
        // Prefilled from the saved email. Its text is read when a payment or retry starts, not
        // when the dialog opens.
        val email = EditText(activity).apply {
            hint = "Ваша почта для покупки"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            setText(purchase.savedEmail())
            box.addView(this)
        }
        text(
            "Для заказа продавцу и Lava передаются почта, выбранное приложение и сумма. ID установки и ключ покупки обрабатывает сервер продавца. Рецепты, ингредиенты, заказы и калькуляции не отправляются."
        )
        button("Условия покупки") {
            // The application ID is URL-encoded before it goes into the query string.
            web("/terms?app=${Uri.encode(BuildConfig.APPLICATION_ID)}")
        }
        button("Политика конфиденциальности") { web("/privacy") }
        val terms = CheckBox(activity).apply {
            this.text = "Ознакомился(ась) с условиями покупки и ценой"
            box.addView(this)
        }
        button("Согласие на обработку данных покупки") { web("/consent") }
        val personalData = CheckBox(activity).apply {
            this.text =
                "Согласен(на) на обработку и передачу данных для оплаты и доступа согласно отдельному согласию"
            box.addView(this)
        }
        // This view becomes the target of message() until the dialog is dismissed.
        status = text(
            when {
                // Checked in order: an active purchase wins over a saved order, and the last text
                // covers neither case.
                purchase.active() -> "PRO открыт"
                purchase.hasOrder() -> "Есть сохранённый заказ. Если оплатили, проверьте его; повторная оплата не нужна."
                else -> "До оплаты можно работать с основными функциями приложения."
            }
        )
        button("Проверить оплату") { refresh() }
        text(
            "Если не оплатили, обычная кнопка продолжает сохранённый счёт. Новый счёт доступен только после статуса FAILED у Lava, по вашему отдельному действию и с почтой прежнего заказа. При неизвестном результате или ожидающей оплате новый счёт не создаётся."
        )
        // Both consent boxes must be checked before the confirmation dialog appears.
        button("Новый счёт после неудачной оплаты") {
            if (!terms.isChecked || !personalData.isChecked) {
                message("Сначала подтвердите условия покупки и отдельное согласие на обработку данных")
                return@button
            }
            AlertDialog.Builder(activity)
                .setTitle("Повторить неудачную попытку?")
                .setMessage(
                    "Сначала проверим прежний счёт в Lava. Новый счёт на 499 ₽ будет запрошен только при статусе FAILED. Списания здесь нет: способ оплаты вы выбираете на странице Lava. Если уже платили и результат неясен, отмените и проверьте оплату."
                )
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Проверить и продолжить") { _, _ ->
                    val customer = email.text.toString().trim()
                    // Email and checkbox states are read here on the UI thread and captured,
                    // because the block runs on the worker thread.
                    val consentTerms = terms.isChecked
                    val consentData = personalData.isChecked
                    work("Проверяем прежний счёт…") {
                        // If retryFailed throws, openCheckout is never called and the exception
                        // message replaces the success text.
                        openCheckout(
                            purchase.retryFailed(
                                customer,
                                consentTerms,
                                consentData
                            )
                        )
                        "Новая попытка сохранена. Страница Lava открыта; после оплаты вернитесь и проверьте оплату."
                    }
                }
                .show()
        }

        // Decided once when the dialog is built, so this button appears only after the dialog is
        // reopened.
        if (purchase.hasPreviousOrder()) {
            button("Проверить предыдущий заказ") {
                work("Проверяем предыдущий заказ…") {
                    purchase.refreshPrevious()
                    "Предыдущая оплата подтверждена. PRO открыт; новая оплата не нужна."
                }
            }
        }

        button("Помощь Lava: способы оплаты") {
            // runCatching turns a missing browser into a status message.
            runCatching { activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://faq.lava.top/article/70658"))
            ) }.onFailure { message("Не удалось открыть справку Lava") }
        }
        button("Сохранить копию покупки") {
            // A backup is offered only while the purchase is active. The string is the suggested
            // file name.
            if (purchase.active()) save.launch("store.tastyplay.cakequote.purchase.json")
            else message("Сначала подтвердите покупку")
        }
        button("Восстановить покупку из файла") {
            // The wildcard type lets the user pick a backup that was saved under another MIME
            // type.
            restore.launch(arrayOf("application/json", "application/octet-stream", "*/*"))
        }

        button("Код доступа") {
            val field = EditText(activity).apply {
                hint = "Код от поддержки"
                isSingleLine = true
            }
            AlertDialog.Builder(activity)
                .setTitle("Код доступа")
                .setMessage(
                    "Введите код, предоставленный поддержкой. Если уже оплатили, используйте проверку оплаты или копию покупки."
                )
                .setView(field)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть") { _, _ ->
                    val code = field.text.toString().trim()
                    // The trimmed code is captured before the work moves to the worker thread. An
                    // empty code is still sent to claimCode.
                    work("Подтверждаем код…") {
                        purchase.claimCode(code)
                        "Доступ открыт. Срок и условия зависят от выданного кода."
                    }
                }
                .show()
        }

        button("Написать в поддержку") {
            // If no mail app handles the intent, the support address is shown as text instead.
            runCatching { activity.startActivity(Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:support@cakequote.example")
            ).putExtra(
                Intent.EXTRA_SUBJECT,
                BuildConfig.PRO_NAME
            )) }.onFailure { message("Поддержка: support@cakequote.example") }
        }

        // The positive button gets a null listener here and is rewired in the show listener. A
        // click that fails the checks then leaves the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(BuildConfig.PRO_NAME)
            .setView(ScrollView(activity).apply { addView(box) })
            .setNegativeButton("Закрыть", null)
            .setPositiveButton("Оплатить 499 ₽", null)
            .create()
        // Dismissing detaches status, so later results go to toasts rather than a hidden view.
        dialog.setOnDismissListener { status = null }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                // Disabled while PRO is active, so no second payment starts from this dialog.
                isEnabled = purchase.ready && !purchase.active()
                setOnClickListener {
                    // Each consent is checked on its own so the user sees which one is missing.
                    if (!terms.isChecked) {
                        message("Перед оплатой прочитайте условия покупки и подтвердите их")
                        return@setOnClickListener
                    }
                    if (!personalData.isChecked) {
                        message("Прочитайте отдельное согласие на обработку данных покупки и подтвердите его")
                        return@setOnClickListener
                    }
                    val customer = email.text.toString().trim()
                    val consentTerms = terms.isChecked
                    val consentData = personalData.isChecked
                    work("Готовим страницу оплаты…") {
                        // start() runs on the worker thread and its returned URL opens in the
                        // browser. If it throws, the browser is skipped and the error text is
                        // shown.
                        openCheckout(purchase.start(customer, consentTerms, consentData))
                        "Страница Lava открыта. После оплаты вернитесь в приложение и нажмите «Проверить оплату»."
                    }
                }
            }
        }
        dialog.show()
    }
}
