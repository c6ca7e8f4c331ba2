/*
 * Drives MainActivity through its Compose screens under Robolectric and checks each job both on
 * screen and in the stored book JSON that App.book reads back. Most tests start from the seed book
 * the activity creates. Others first write a book with openBook, which recreates the activity so
 * that it loads that file. Toasts are read with toast(), PRO refusals with assertProGate and file
 * pickers are answered with answerPicker, so each check follows the click that causes it.
 */
package store.tastyplay.cakequote

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The book's jobs, clicked through MainActivity's own screens. */
@RunWith(RobolectricTestRunner::class)
class BookTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the index-th node showing this text, for labels that appear more than once on a
     * screen.
     */
    private fun click(text: String, index: Int = 0) = app.onAllNodesWithText(text)[index].performClick()

    @Test
    fun cakeEditorSavesGoodValuesAndRefusesBadOnes() {
        click("Труд, упаковка и наценка")
        // A markup of 1001 is one past the 1000% cap, so saving is refused with the toast below.
        app.field("Наценка к себестоимости, %").performTextReplacement("1001")
        click("Сохранить")
        assertEquals("Проверьте неотрицательные суммы, положительный выход и наценку 0–1000%", toast())
        app.field("Наценка к себестоимости, %").performTextReplacement("50")
        // An emptied expense field also blocks saving: the editor title is still shown after the
        // click, though no toast is checked for it.
        app.field("Другие расходы, ₽").performTextReplacement("")
        click("Сохранить")
        app.onNodeWithText("Труд и цена рецепта").assertExists()
        app.field("Другие расходы, ₽").performTextReplacement("80")
        // A comma decimal is accepted, and it is stored with a dot, as the last assertion shows.
        app.field("Время работы, ч").performTextReplacement("3,5")
        click("Сохранить")
        app.onNodeWithText("Труд и цена рецепта").assertDoesNotExist()
        // Seed figures with 50% markup and 3.5 h at 400 ₽: 222,50 + 1400 + 150 + 80 = 1852,50, and
        // 1852,50 × 1,5 = 2778,75.
        app.onNodeWithText("Себестоимость 1852,50 ₽").assertExists()
        app.onNodeWithText("Цена 2778,75 ₽").assertExists()
        assertEquals("3.5", app.book().getJSONObject("current").getString("hours"))
    }

    @Test
    fun ingredientEditorAddsToTheRecipeAndRefusesMixedUnits() {
        click("Состав")
        click("Мука")
        app.onNodeWithText("Ингредиент").assertExists()
        // Choosing мл for one of the flour's units mixes mass with volume, which saving refuses.
        click("мл", 1)
        click("Сохранить")
        assertEquals("Проверьте количество и совместимость единиц: масса, объём или штуки", toast())
        click("Отмена")
        // Cancel drops the refused edit; the new ingredient keeps the editor's defaults in every
        // field the test leaves untouched.
        click("Добавить ингредиент")
        app.field("Название").performTextReplacement("Сахар")
        app.field("Цена всей покупки, ₽").performTextReplacement("100")
        app.field("Расход в рецепте").performTextReplacement("200")
        click("Сохранить")
        app.onNodeWithText("Сахар").assertExists()
        // 100 ₽ for the purchase and 200 used give 20,00 ₽, a tenth of the price, under the
        // defaults left in the amount and unit fields.
        app.onNodeWithText("20,00 ₽").assertExists()
        // The new ingredient is expected last in the stored list.
        val stored = app.book().getJSONObject("current").getJSONArray("ingredients")
        assertEquals("Сахар", stored.getJSONObject(stored.length() - 1).getString("name"))
    }

    @Test
    fun libraryOpensDeletesAndSavesBehindPro() {
        // The book holds a current cake and two library recipes, each with one flour row.
        app.openBook(bookJson(cake("Текущий"), listOf(cake("Медовик"), cake("Наполеон"))).toString().toByteArray())
        click("Рецепты")
        // Открыть loads the recipe into the current slot: 22,50 + 800 + 150 + 80 = 1052,50, and a
        // 40% markup gives 1473,50.
        click("Открыть")
        app.onNodeWithText("Медовик").assertExists()
        app.onNodeWithText("Цена 1473,50 ₽").assertExists()
        assertEquals("Медовик", app.book().getJSONObject("current").getString("name"))
        click("Рецепты")
        // Deleting the second row removes the second recipe, which leaves one in the stored book.
        click("Удалить", 1)
        app.onNodeWithText("Наполеон").assertDoesNotExist()
        assertEquals(1, app.book().getJSONArray("recipes").length())
        // Saving to the library needs PRO, so the refusal must leave the count at one.
        click("Сохранить рецепт в библиотеку · PRO")
        assertProGate("Библиотека рецептов")
        assertEquals(1, app.book().getJSONArray("recipes").length())
    }

    @Test
    fun orderEditorCreatesEditsAndRefusesBadInput() {
        click("Заказы")
        click("Новый заказ из калькуляции")
        // A new order copies the current calculation: its 1.5 kg yield and the seed price of
        // 1753,50 ₽.
        app.onNodeWithText("Учебный бисквитный торт\n1.5 кг · 1753,50 ₽").assertExists()
        // With buyer and date empty, saving is refused.
        click("Сохранить")
        assertEquals("Укажите заказчика и дату ГГГГ-ММ-ДД", toast())
        app.field("Заказчик").performTextReplacement("Анна")
        // A dotted date is refused as well, so the order editor is still shown after the click.
        app.field("Дата ГГГГ-ММ-ДД").performTextReplacement("15.01.2027")
        click("Сохранить")
        app.onNodeWithText("Данные заказа").assertExists()
        app.field("Дата ГГГГ-ММ-ДД").performTextReplacement("2027-01-15")
        click("Сохранить")
        app.onNodeWithText("Анна · Запрос").assertExists()
        // Index 1 is where the new order is expected, both among the Изменить buttons and in the
        // stored array read below.
        click("Изменить", 1)
        click("Готов")
        app.field("Пожелания и условия").performTextReplacement("Без орехов")
        click("Сохранить")
        app.onNodeWithText("Анна · Готов").assertExists()
        // The chosen status and the note are stored as plain strings beside buyer and day.
        val saved = app.book().getJSONArray("orders").getJSONObject(1)
        assertEquals(listOf("Анна", "2027-01-15", "Готов", "Без орехов"),
            listOf("buyer", "day", "status", "note").map(saved::getString))
    }

    @Test
    fun fourthOrderNeedsPro() {
        // Three stored orders is the most allowed without PRO: asking for a fourth brings up the
        // gate, and the order editor never opens.
        app.openBook(bookJson(cake("Торт"), orders = List(3) { order("Заказчик $it") }).toString().toByteArray())
        click("Заказы")
        click("Новый заказ из калькуляции")
        assertProGate("Более трёх заказов")
        app.onNodeWithText("Данные заказа").assertDoesNotExist()
    }

    @Test
    fun hundredOrdersDisableNewOnesButStillSaveEdits() {
        // At 100 orders the new-order button is disabled outright, but editing an existing order
        // still saves.
        app.openBook(bookJson(cake("Торт"), orders = List(100) { order("Заказчик $it") }).toString().toByteArray())
        click("Заказы")
        app.onNodeWithText("Новый заказ из калькуляции").assertIsNotEnabled()
        click("Изменить")
        app.field("Заказчик").performTextReplacement("Ольга")
        click("Сохранить")
        val orders = app.book().getJSONArray("orders")
        // The edit replaces the order in place: the count stays 100 and the last stored order
        // carries the new buyer.
        assertEquals(100, orders.length())
        assertEquals("Ольга", orders.getJSONObject(99).getString("buyer"))
    }

    @Test
    fun csvExportsGoThroughTheProCheck() {
        // Both CSV exports, on the recipe screen and on the orders screen, stop at the PRO check
        // with the document-saving scope.
        click("Ингредиенты CSV · PRO")
        assertProGate("Сохранение документа")
        click("Заказы")
        click("Все заказы CSV · PRO")
        assertProGate("Сохранение документа")
    }

    @Test
    fun jsonCopyIsWrittenToTheChosenFileAndTermsOpenTheBrowser() {
        click("Копия и помощь")
        // The copy goes through a create-document picker; answering it with a temp file lets the
        // test read what was written.
        click("Сохранить копию книги JSON")
        val file = File.createTempFile("copy", ".json")
        val picker = app.activity.answerPicker(file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("application/json", picker.type)
        assertEquals("Учебный бисквитный торт", JSONObject(file.readText()).getJSONObject("current").getString("name"))
        assertEquals("Файл сохранён", toast())
        // The terms button starts a browser view of the privacy page.
        click("Условия и конфиденциальность")
        val browser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://cakedesk.example/apps-pay/privacy", browser.dataString)
    }

    @Test
    fun bookWithDecimalCommasOpensWithItsCostsAndQuote() {
        // Every decimal here is written with a comma.
        val commas = Cake(deskId(), "Торт", listOf(Ingredient(deskId(), "Мука", "1", "кг", "90,0", "250,0", "г")),
            "2,5", "400", "150,5", "80", "40,5", "1,5")
        app.openBook(bookJson(commas, orders = listOf(order("Анна").copy(cake = commas))).toString().toByteArray())
        // 250 g of 1 kg bought at 90 ₽ is 22,50, and labour is 2,5 × 400 = 1000. The cost is 22,50
        // + 1000 + 150,50 + 80 = 1253,00, and with a 40,5% markup 1253 × 1,405 = 1760,465, shown
        // as 1760,47.
        listOf("Ингредиенты: 22,50 ₽\nТруд: 1000,00 ₽\nУпаковка: 150,50 ₽\nПрочее: 80,00 ₽",
            "Себестоимость 1253,00 ₽", "Цена 1760,47 ₽").forEach { app.onNodeWithText(it).assertExists() }
        click("Заказы")
        // The order's quote PDF is built from the same comma values before the PRO check refuses
        // to save it.
        click("PDF · PRO")
        assertProGate("Сохранение документа")
    }

    @Test
    fun unreadableBookIsLockedKeptAndCopiedRaw() {
        val raw = "{ не JSON".toByteArray()
        app.openBook(raw)
        app.onNodeWithText(
            "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку."
        ).assertExists()
        // While the book is locked, the editors are disabled.
        app.onNodeWithText("Труд, упаковка и наценка").assertIsNotEnabled()
        click("Копия и помощь")
        click("Сохранить копию книги JSON")
        val file = File.createTempFile("copy", ".json")
        app.activity.answerPicker(file)
        // The copy holds the raw bytes unchanged, and the book file itself is left as it was.
        assertTrue(raw.contentEquals(file.readBytes()))
        assertTrue(raw.contentEquals(app.bookFile().readBytes()))
    }
}
