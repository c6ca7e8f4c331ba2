/*
 * Checks, without the UI, the rules the book's jobs rest on: number parsing, unit conversion and
 * ingredient cost, cake and order validation, CSV escaping, and how DeskBook loads, locks, saves
 * and backs up the book file. refused() passes whenever its block throws any Exception, so each
 * refusal case shows only that something threw, not which rule fired.
 */
package store.tastyplay.cakequote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the book's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun refused(block: () -> Unit) = assertThrows(Exception::class.java) { block() }

    @Test
    fun deskNumberTakesCommaDecimalsWithinItsBounds() {
        // Spaces around the value are trimmed, and a comma is read as the decimal point.
        assertEquals(BigDecimal("12.5"), deskNumber(" 12,5 "))
        // 100000000 is the upper bound and is accepted; one more is refused below.
        assertEquals(BigDecimal("100000000"), deskNumber("100000000"))
        assertEquals(BigDecimal("0"), deskNumber("0"))
        // With positive = true, zero is refused.
        assertNull(deskNumber("0", positive = true))
        // Refused are a thousands space, a minus sign, four decimal places, a value above the
        // bound, an empty string and exponent notation; each failure message names its input.
        listOf("1 000", "-5", "1,2345", "100000001", "", "1e3").forEach { assertNull(it, deskNumber(it)) }
    }

    @Test
    fun unitsConvertWithinOneFamilyOnly() {
        // 1 kg bought for 90 ₽ with 250 g used gives 90 × 0.25 = 22.5.
        assertEquals("22.5", Ingredient("a", "Мука", "1", "кг", "90", "250", "г").cost().stripTrailingZeros().toPlainString())
        // 500 ml bought for 100 ₽ with 0.25 l used: 250 ml is half the purchase, so the cost is
        // 50.
        assertEquals("50", Ingredient("b", "Молоко", "500", "мл", "100", "0.25", "л").cost().stripTrailingZeros().toPlainString())
        // Mass with volume, pieces with mass and a zero purchase amount are each refused.
        refused { Ingredient("c", "Мука", "1", "кг", "90", "250", "мл").validate() }
        refused { Ingredient("d", "Яйца", "10", "шт", "140", "4", "г").validate() }
        refused { Ingredient("e", "Мука", "0", "кг", "90", "250", "г").validate() }
    }

    @Test
    fun cakeValidationCapsMarkupAndYieldAndRefusesDuplicateIngredients() {
        // 1000% is the largest markup allowed; 1000.5 is refused.
        cake("Торт", markup = "1000").validate()
        refused { cake("Торт", markup = "1000.5").validate() }
        refused { cake("Торт").copy(yieldKg = "0").validate() }
        refused { cake(" ").validate() }
        val flour = Ingredient("a", "Мука", "1", "кг", "90", "250", "г")
        // The same ingredient listed twice, id included, is refused.
        refused { cake("Торт").copy(ingredients = listOf(flour, flour)).validate() }
    }

    @Test
    fun orderReadRefusesBadDateStatusAndBuyer() {
        val good = order("Анна")
        // An order comes through a write and a read unchanged.
        assertEquals(good, CakeOrder.read(good.json()))
        // Refused on read are an impossible calendar day, a dotted date, an unknown status and a
        // blank buyer.
        listOf(good.copy(day = "2027-02-30"), good.copy(day = "15.01.2027"), good.copy(status = "Отменён"), good.copy(buyer = " "))
            .forEach { refused { CakeOrder.read(it.json()) } }
    }

    @Test
    fun csvQuotesEveryCellAndDefusesFormulasButNotNumbers() {
        // Cells that begin with =, with @ after spaces, or that are a lone '-' get a leading
        // apostrophe; '-12,5' is left as it is because it reads as a number.
        val bytes = deskCsv(listOf(listOf("=1+1", "-12,5", "a;\"b\""), listOf(" @x", "-", "торт\nкрем")))
        // The output starts with a byte-order mark, quotes every cell, doubles inner quotes,
        // separates cells with ';', ends rows with CRLF and keeps newlines inside the quotes.
        assertEquals(
            "\uFEFF\"'=1+1\";\"-12,5\";\"a;\"\"b\"\"\"\r\n\"' @x\";\"'-\";\"торт\nкрем\"\r\n",
            String(bytes, Charsets.UTF_8),
        )
    }

    @Test
    fun bookOfAnotherSchemaIsLockedKeptAndBackedUpRaw() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val raw = """{"schema":2,"current":{}}""".toByteArray()
        File(context.filesDir, "desk-book-v1.json").writeBytes(raw)
        val book = DeskBook(context) { JSONObject().put("schema", 1) }
        // A file of another schema locks the book: save returns false, and both the file and the
        // backup stay byte for byte the original.
        assertTrue(book.locked)
        assertFalse(book.save(JSONObject().put("schema", 1)))
        assertArrayEquals(raw, File(context.filesDir, "desk-book-v1.json").readBytes())
        assertArrayEquals(raw, book.backup())
    }

    @Test
    fun bookIsSavedAndReadBackAndRefusesAnotherSchema() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val first = DeskBook(context) { bookJson(cake("Торт")) }
        assertFalse(first.locked)
        // Saving a document of schema 2 is refused with an error message.
        assertFalse(first.save(first.copy().put("schema", 2)))
        assertEquals("Не удалось сохранить книгу. Проверьте место на устройстве.", first.error)
        assertTrue(first.save(first.copy().put("current", cake("Медовик").json())))
        // The seed throws, so this passes only if the second DeskBook reads the saved file and
        // never calls the seed.
        val again = DeskBook(context) { error("the seed is for a first run only") }
        assertEquals("Медовик", again.document.getJSONObject("current").getString("name"))
    }
}
