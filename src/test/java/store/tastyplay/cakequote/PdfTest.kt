/*
 * Checks the PDF documents the app builds by reading the bytes that deskPdf returns back into
 * lines of text, page by page. The first two tests only show that each PDF button builds its
 * document and then stops at the PRO check. The others call deskPdf directly and compare each
 * page's header, date line, title and body, as well as the wrapping, the page breaks and the line
 * and page limits.
 */
package store.tastyplay.cakequote

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PDF documents: both jobs, and deskPdf's own rules, read back from the PdfDocument stand-in. */
@RunWith(RobolectricTestRunner::class)
class PdfTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** The text of each page, in drawing order. */
    private fun pages(pdf: ByteArray): List<List<String>> {
        // Reading the file as ASCII works because pages() expects a PDF header and hex-encoded
        // text.
        val text = String(pdf, Charsets.US_ASCII)
        assertTrue(text.startsWith("%PDF-"))
        // Each content stream is taken as one page and each hex string drawn with Tj as one line;
        // the FEFF mark is kept out of the group, and the rest is decoded as UTF-16BE, two hex
        // digits per byte.
        val pages = Regex("stream\n(.*?)\nendstream", RegexOption.DOT_MATCHES_ALL).findAll(text).map { page ->
            Regex("<FEFF([0-9A-F]*)> Tj").findAll(page.groupValues[1]).map { hex ->
                String(hex.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.UTF_16BE)
            }.toList()
        }.toList()
        // The page tree's /Count must match the number of streams found, so an extra or a missing
        // stream fails here.
        assertTrue(text.contains("/Count ${pages.size} "))
        return pages
    }

    @Test
    fun calculationPdfIsBuiltThenReachesTheProCheck() {
        app.onNodeWithText("Калькуляция PDF · PRO").performClick()
        assertProGate("Сохранение документа")
    }

    @Test
    fun orderQuotePdfIsBuiltThenReachesTheProCheck() {
        app.onNodeWithText("Заказы").performClick()
        app.onNodeWithText("PDF · PRO").performClick()
        assertProGate("Сохранение документа")
    }

    @Test
    fun calculationAndQuoteReadBackFromTheirPages() {
        // Seed numbers: 250 g of flour at 90 ₽ per kg is 22,50, 2 h × 400 is 800, and a price of
        // 1252,50 × 1,4 gives 1753,50.
        val calculation = listOf("Учебный бисквитный торт", "Мука: 250 г — 22,50 ₽", "Труд: 2 ч × 400 ₽ = 800,00 ₽",
            "Себестоимость 1252,50 ₽; наценка 40%; цена 1753,50 ₽")
        // The price per kg is the batch price over the 1.5 kg yield: 1753,50 / 1,5 = 1169,00.
        val quote = listOf("Заказчик: Анна", "Дата: 2027-01-15", "Статус: Запрос", "Цена партии: 1753,50 ₽", "Цена за кг: 1169,00 ₽")
        for ((title, lines) in listOf("Калькуляция рецепта" to calculation, "Предложение кондитера" to quote)) {
            // A page opens with the app header, today's date with the page number, and then the
            // title; a short document fits on a single page.
            assertEquals(
                listOf("Цены кондитера: торты и заказы", "${LocalDate.now()} · 1", title) + lines,
                pages(deskPdf(title, lines)).single(),
            )
        }
    }

    @Test
    fun longTextWrapsAndANewPageStartsAtTheBottomMargin() {
        val pages = pages(deskPdf("Калькуляция рецепта", listOf("а".repeat(600)) + List(50) { "строка $it" }))
        assertEquals(2, pages.size)
        assertEquals(listOf("а".repeat(519), "а".repeat(81), "строка 0"), pages[0].subList(3, 6))
        assertEquals("строка 37", pages[0].last())
        // Page two repeats the header and the date line, now numbered 2, but not the title, and
        // goes straight on with the next line.
        assertEquals(listOf("${LocalDate.now()} · 2", "строка 38"), pages[1].subList(1, 3))
    }

    @Test
    fun lineAndPageLimitsRefuse() {
        // 6001 lines are refused by their count, before any layout is done.
        val lines = assertThrows(IllegalArgumentException::class.java) { deskPdf("Т", List(6001) { "x" }) }
        assertEquals("Слишком много строк для документа", lines.message)
        // 6000 lines pass the count, but at about forty lines a page, as the wrap test shows, they
        // need far more than 120 pages.
        val pages = assertThrows(IllegalArgumentException::class.java) { deskPdf("Т", List(6000) { "x" }) }
        assertEquals("Документ превышает 120 страниц", pages.message)
    }
}
