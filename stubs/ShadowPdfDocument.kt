// Stand-in for the host's PDF renderer: Robolectric has no natives for
// android.graphics.pdf.PdfDocument, so this shadow (registered for every run through shadows= in
// src/test/resources/robolectric.properties, with LEGACY graphics) takes its place. Each started
// page gets a real Canvas, on which Robolectric records the drawn text; writeTo writes a plain PDF
// with one page for each started page, carrying that text in drawing order (as UTF-16BE strings).
// ShadowPdfPaint.java, registered beside it, lets the page text be broken into lines.
package stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()
    private var open: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(open == null) { "current page not finished!" }
        val canvas = Canvas()
        pages += info to canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        ).also { open = it }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(page === open) { "invalid page" }
        open = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(open == null) { "current page not finished!" }
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each page.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        pages.forEachIndexed { i, (info, canvas) ->
            val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
            val text = (0 until shadow.textHistoryCount).joinToString("\n") { n ->
                val event = shadow.getDrawnTextEvent(n)
                val hex = event.text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
                "BT /F1 ${event.paint.textSize} Tf ${event.x} ${info.pageHeight - event.y} Td <FEFF$hex> Tj ET"
            }
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @Implementation
    protected fun close() {
        closed = true
    }
}
