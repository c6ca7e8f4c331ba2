/*
 * Helpers shared by the activity tests for Compose fields, the stored book file, test cakes,
 * orders and book JSON, toasts and the PRO dialog, document pickers, and searching and waiting on
 * Android views under Robolectric. openBook writes the book file and recreates the activity so
 * that it loads the file, which is why tests call it before using the screens.
 */
package store.tastyplay.cakequote

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * A field is the node that shows its label text and also accepts text input, so buttons with the
 * same words are skipped.
 */
fun App.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

fun App.bookFile() = File(activity.filesDir, "desk-book-v1.json")

fun App.book() = JSONObject(bookFile().readText())

/** Writes the book file and starts the activity again, as a later run of the app finds it. */
fun App.openBook(bytes: ByteArray) {
    bookFile().writeBytes(bytes)
    // Recreating the activity makes it read the file just written.
    activityRule.scenario.recreate()
    waitForIdle()
}

/**
 * One flour row (1 kg for 90 ₽, 250 g used, 22,50 ₽), 2 h at 400 ₽, 150 for packaging, 80 other
 * and a 1.5 kg yield: the cost is 1052,50 ₽, and the default 40% markup gives a price of 1473,50
 * ₽.
 */
fun cake(name: String, markup: String = "40") = Cake(
    deskId(), name, listOf(Ingredient(deskId(), "Мука", "1", "кг", "90", "250", "г")),
    "2", "400", "150", "80", markup, "1.5",
)

fun order(buyer: String) = CakeOrder(deskId(), buyer, "2027-01-15", "Запрос", "", cake("Торт"))

/**
 * Schema 1 is the one DeskBook accepts; recipes and orders are stored as JSON arrays in list
 * order.
 */
fun bookJson(current: Cake, recipes: List<Cake> = emptyList(), orders: List<CakeOrder> = emptyList()) =
    JSONObject().put("schema", 1).put("current", current.json())
        .put("recipes", JSONArray().apply { recipes.forEach { put(it.json()) } })
        .put("orders", JSONArray().apply { orders.forEach { put(it.json()) } })

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** The PRO check refused: its toast, and the PRO dialog that ProController built. */
fun assertProGate(scope: String) {
    assertEquals("$scope — функция PRO", toast())
    // The dialog title shows that the PRO dialog was opened after the refusal.
    assertEquals("Цены кондитера: торты и заказы PRO", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
}

/** Answers the document picker that the app started with a file of this machine. */
fun Activity.answerPicker(file: File): Intent {
    // The app must already have started an activity for result; otherwise this is null and the
    // call throws.
    val started = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    // Idling runs the app's handling of the result before the test reads the file.
    shadowOf(Looper.getMainLooper()).idle()
    return started.intent
}

fun <T : View> View.find(type: Class<T>, match: (T) -> Boolean = { true }): T? {
    // Searches depth first, checking the view itself before its children, and returns the first
    // match.
    if (type.isInstance(this) && match(type.cast(this)!!)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, match)?.let { return it }
    return null
}

fun AlertDialog.view(text: String): TextView =
    window!!.decorView.find(TextView::class.java) { it.text.toString() == text } ?: error("no view «$text»")

/** Lets the main looper run until the condition holds (background requests post back to it). */
fun waitUntil(condition: () -> Boolean) {
    // Makes up to 400 tries with 25 ms sleeps, about ten seconds, before failing.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}
