/*
 * Shared helpers for the quote desk screens: they parse and format amounts, supply Compose
 * building blocks for layouts, fields, buttons and dialog forms, and turn data into CSV or PDF
 * bytes. A screen wraps those bytes in a DeskOutput and passes it to the function from
 * rememberDeskExporter. That function keeps the output in state, opens the system "create
 * document" picker, and writes the bytes when the picker returns. DeskAbout sends the book's JSON
 * backup through the same exporter.
 */
package store.tastyplay.cakequote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

internal fun deskId() = UUID.randomUUID().toString()

/**
 * A comma becomes a dot, and the text must be 1–9 digits with up to 3 decimals. So " 12,5 " gives
 * 12.5, while "-1", "1e3" and "1.2345" give null. Values above 100000000 are rejected, and with
 * positive set, zero is rejected too.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val text = value.trim().replace(',', '.')
    if (!Regex("""\d{1,9}(\.\d{1,3})?""").matches(text)) return null
    val number = text.toBigDecimalOrNull() ?: return null
    if (number <= BigDecimal("100000000") && (!positive || number > BigDecimal.ZERO)) return number
    return null
}

/**
 * Rounds half-up to two places and uses a comma, so 12.345 gives "12,35 ₽".
 */
internal fun deskMoney(value: BigDecimal) =
    value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"

/**
 * Trailing zeros are dropped, so 2.500 prints "2,5". toPlainString keeps 100 as "100" rather than
 * the exponent form that stripTrailingZeros would otherwise give.
 */
internal fun deskDecimal(value: BigDecimal) =
    value.stripTrailingZeros().toPlainString().replace('.', ',')

internal fun deskName(value: String) = value.trim().take(120)

internal fun deskToast(context: Context, value: String) =
    Toast.makeText(context, value, Toast.LENGTH_LONG).show()

/**
 * remember creates the DeskBook once per composition, so a seed passed on a later recomposition is
 * never used.
 */
@Composable
internal fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(context, seed) }
}

@Composable
internal fun DeskLayout(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF9C5C3F),
            background = Color(0xFFF7F8FA),
        ),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) lets the content column take all the height left under the header.
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp),
                content = content,
            )
        }
    }
}

@Composable
internal fun DeskNotice(text: String) = Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
    Text(text, Modifier.padding(12.dp), fontSize = 13.sp)
}

/**
 * Input is cut to 1200 characters when minLines is above 1, and to 120 otherwise, before change
 * sees it. The field is single-line only when minLines is 1.
 */
@Composable
internal fun DeskField(
    label: String,
    value: String,
    change: (String) -> Unit,
    decimal: Boolean = false,
    minLines: Int = 1,
) = OutlinedTextField(
    value,
    { change(it.take(if (minLines > 1) 1200 else 120)) },
    Modifier.fillMaxWidth().padding(vertical = 4.dp),
    label = { Text(label) },
    keyboardOptions = KeyboardOptions(
        keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text,
    ),
    singleLine = minLines == 1,
    minLines = minLines,
)

@Composable
internal fun DeskAction(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().padding(vertical = 3.dp), enabled = enabled) {
        Text(text)
    }

/**
 * Dismissing outside the dialog and pressing Cancel both call close. The save button only calls
 * save, so save must close the form itself if it should close.
 */
@Composable
internal fun DeskForm(
    title: String,
    close: () -> Unit,
    save: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = AlertDialog(
    onDismissRequest = close,
    confirmButton = { TextButton(save) { Text("Сохранить") } },
    dismissButton = { TextButton(close) { Text("Отмена") } },
    title = { Text(title) },
    text = {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            content = content,
        )
    },
)

@Composable
internal fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // The picker result carries only a URI, so the output waits here between launch and result.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value
        // Pending is cleared before the result is checked, so a cancelled picker also discards the
        // output.
        pending.value = null
        val uri = result.data?.data
        // A cancelled picker, a missing URI or a lost output ends here with no message.
        if (result.resultCode == Activity.RESULT_OK && uri != null && output != null) {
            // A null stream turns into an error, so both that case and write exceptions land in
            // the failure branch. afterSaved runs only after a successful write.
            val written = runCatching {
                context.contentResolver.openOutputStream(uri, "w")?.use { stream ->
                    stream.write(output.bytes)
                } ?: error("Файл недоступен")
            }
            if (written.isSuccess) {
                output.afterSaved()
                deskToast(context, "Файл сохранён")
            } else {
                deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
            }
        }
    }
    return { output, pro ->
        val save = {
            pending.value = output
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = output.mime
                putExtra(Intent.EXTRA_TITLE, output.name)
            }
            launcher.launch(intent)
        }
        // With pro set, the save lambda is handed to ProUi.guard together with a label. Without
        // it, the picker opens at once.
        if (pro) ProUi.guard(context as ComponentActivity, "Сохранение документа", save)
        else save()
    }
}

// Cells that a spreadsheet would read as a formula get a leading apostrophe.
private fun deskCsvCell(value: String): String {
    // NUL characters become spaces before the formula check.
    val safe = value.replace('\u0000', ' ')
    // Plain signed numbers such as "-12,5" are left unprefixed even though they start with '-'.
    // "=SUM(A1)" becomes "'=SUM(A1)". The number check runs on the untrimmed text, so " -5" still
    // gets the prefix.
    val risky = safe.trimStart().firstOrNull() in setOf('=', '+', '-', '@') &&
        !Regex("-?\\d+(?:[.,]\\d+)?").matches(safe)
    val body = if (risky) "'$safe" else safe
    // Every cell is quoted, with inner quotes doubled, so semicolons and line breaks stay inside
    // the cell.
    return "\"${body.replace("\"", "\"\"")}\""
}

/**
 * Output is a UTF-8 BOM, then rows joined by CRLF with ';' between cells, then a final CRLF.
 */
internal fun deskCsv(rows: List<List<String>>): ByteArray =
    ("\uFEFF" + rows.joinToString("\r\n") { row ->
        row.joinToString(";") { deskCsvCell(it) }
    } + "\r\n").toByteArray(Charsets.UTF_8)

/**
 * Pages are 595×842 points. More than 6000 lines, or more than 120 pages, fails through require
 * with IllegalArgumentException.
 */
@Throws(IOException::class)
internal fun deskPdf(title: String, lines: List<String>): ByteArray {
    require(lines.size <= 6_000) { "Слишком много строк для документа" }
    val pdf = PdfDocument()
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f
        color = android.graphics.Color.rgb(35, 49, 59)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    val heading = Paint(body).apply {
        textSize = 17f
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    // Text is drawn between baselines 62 and 785, in a column 519 points wide that starts 38
    // points from the left edge.
    val left = 38f; val top = 62f; val bottom = 785f; val width = 519f; val pageHeight = 842
    var page: PdfDocument.Page? = null
    var pageNumber = 0
    var y = top
    // Finishes the open page, starts the next one with a name header and a "date · page" footer,
    // and moves y back to the top.
    fun next() {
        page?.let(pdf::finishPage)
        pageNumber++
        require(pageNumber <= 120) { "Документ превышает 120 страниц" }
        val info = PdfDocument.PageInfo.Builder(595, pageHeight, pageNumber).create()
        page = pdf.startPage(info)
        page!!.canvas.drawText(BuildConfig.PRO_NAME.removeSuffix(" PRO"), left, 30f, Paint(body).apply { textSize = 9f })
        page!!.canvas.drawText("${LocalDate.now()} · $pageNumber", 450f, bottom + 32f, Paint(body).apply { textSize = 9f })
        y = top
    }
    fun write(value: String, paint: Paint = body) {
        // CR and tab become spaces and each newline starts a new line. An empty line only moves y
        // down by 16.
        for (raw in value.replace('\r', ' ').replace('\t', ' ').split('\n')) {
            var text = raw
            if (text.isEmpty()) {
                if (y + 16f > bottom) next()
                y += 16f
                continue
            }
            while (text.isNotEmpty()) {
                // 22 points of room are checked before every wrapped line, so a new page can start
                // in the middle of a paragraph.
                if (y + 22f > bottom) next()
                // breakText counts how many characters fit the width. The minimum of 1 makes sure
                // every pass moves forward.
                var count = paint.breakText(text, true, width, null).coerceAtLeast(1)
                if (count < text.length) {
                    // Steps back one character so a surrogate pair is not split across lines.
                    if (count > 1 && Character.isHighSurrogate(text[count - 1])) count--
                    val breakAt = text.substring(0, count).lastIndexOf(' ')
                    // The line breaks at the last space only if that space lies past half the
                    // fitting text. Otherwise the word is cut where the width runs out.
                    if (breakAt > count / 2) count = breakAt
                }
                page!!.canvas.drawText(text.substring(0, count), left, y, paint)
                // trimStart removes the space left at the wrap point.
                text = text.substring(count).trimStart()
                y += if (paint === heading) 23f else 17f
            }
        }
    }
    // finally closes the PdfDocument even when a size limit throws partway through.
    try {
        next()
        write(title, heading)
        y += 10f
        for (line in lines) write(line)
        // The last page must be finished before writeTo.
        page?.let(pdf::finishPage)
        page = null
        return ByteArrayOutputStream().also(pdf::writeTo).toByteArray()
    } finally {
        pdf.close()
    }
}

@Composable
internal fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        DeskNotice("Рабочие данные и расчёты остаются на устройстве. Покупка PRO — через Lava; для оплаты и подтверждения доступа нужен интернет. Автоматической продуктовой аналитики и рекламы нет.")
        DeskAction("Сохранить копию книги JSON") {
            // runCatching covers both book.backup() and the launch. The backup is exported with
            // pro set to false, so it skips the ProUi guard.
            runCatching {
                export(DeskOutput("store.tastyplay.cakequote.book.json", "application/json", book.backup()), false)
            }.onFailure { deskToast(context, "Не удалось прочитать исходный файл") }
        }
        DeskNotice("Копия — обычный файл без пароля. Сохраните её в личной папке перед удалением приложения. В этой версии импорт книги не заявлен.")
        DeskAction("Условия и конфиденциальность") {
            // If no app can handle the view intent, the failure shows as a toast.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://cakedesk.example/apps-pay/privacy")))
            }.onFailure { deskToast(context, "Не удалось открыть браузер") }
        }
        Text(
            "Поддержка: support@cakedesk.example\nAndroidX и Jetpack Compose: Apache License 2.0. Версия 1.0.0.",
            Modifier.padding(vertical = 12.dp),
            fontSize = 13.sp,
        )
    }
}
