/*
 * Runs the cake-pricing screen. CakeApp re-reads one JSON document from the book given by
 * rememberDeskBook on every composition: the current recipe, a recipe library and orders. It
 * derives costs and prices from that data, and every write stores a modified copy through
 * book.save. A section that fails to read, or a locked book, makes the screen read-only. Tabs
 * switch between costing, ingredients, library, orders and help. The three editor dialogs are
 * drawn after the layout and close only when their save succeeds. Exports go to the exporter as
 * PDF or CSV DeskOutput values, and some actions pass through ProUi.guard first.
 */
package store.tastyplay.cakequote

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity's ProController before content is set, so the ProUi.guard and
        // ProUi.show calls made from CakeApp can find it.
        ProUi.install(this)
        setContent { CakeGMaterial() }
    }
}

/**
 * The activity's root composable: ProShell around CakeApp, in the Material theme.
 */
@Composable
fun CakeGMaterial() {
    MaterialTheme(content = ComposableSingletonsMainActivity.shellContent)
}

/**
 * Builds the starter document: schema 1, a sample current recipe with three ingredients, an empty
 * library and one sample order dated three days after today. The order receives the recipe object
 * itself, so its snapshot shares the recipe's id. Orders created in the app instead copy the cake
 * under a fresh id.
 */
private fun cakeSeed(): JSONObject {
    val ingredients = listOf(
        Ingredient(deskId(), "Мука", "1", "кг", "90", "250", "г"),
        Ingredient(deskId(), "Сливки", "500", "мл", "240", "300", "мл"),
        Ingredient(deskId(), "Яйца", "10", "шт", "140", "4", "шт")
    )
    val recipe = Cake(
        deskId(),
        "Учебный бисквитный торт",
        ingredients,
        "2",
        "400",
        "150",
        "80",
        "40",
        "1.5"
    )
    return JSONObject()
        .put("schema", 1)
        .put("current", recipe.json())
        .put("recipes", JSONArray())
        .put(
            "orders",
            JSONArray().put(
                CakeOrder(
                    deskId(),
                    "Учебный заказчик",
                    LocalDate.now().plusDays(3).toString(),
                    "Запрос",
                    "Данные вымышлены; пример заказа",
                    recipe
                ).json()
            )
        )
}

@Composable
fun CakeApp() {
    val context = LocalContext.current
    // All reads below come from book.document, and every write goes through book.save on a
    // book.copy(). locked and error feed the read-only state.
    val book = rememberDeskBook(::cakeSeed)
    val exporter = rememberDeskExporter()
    // The tab is stored as its visible label, and the when block below compares it with the same
    // literal strings, so a renamed label must change in both places.
    val tab = remember { mutableStateOf("Калькуляция") }
    val editingCake = remember { mutableStateOf(false) }
    // A non-null value opens IngredientEditor. The same state serves new and existing ingredients,
    // which are told apart on save only by id.
    val editingIngredient = remember { mutableStateOf<Ingredient?>(null) }
    val editingOrder = remember { mutableStateOf<CakeOrder?>(null) }
    // Each section is parsed separately and any exception is kept in its Result rather than
    // thrown, so one bad section does not stop the others from showing.
    val cakeResult = runCatching { Cake.read(book.document.getJSONObject("current")) }
    val cake = cakeResult.getOrNull()
    val recipesResult =
        runCatching {
            val value = book.document.getJSONArray("recipes")
            // More than 80 library entries makes require throw. This counts as a read failure and
            // blocks editing; the list is not truncated.
            require(value.length() <= 80)
            (0 until value.length()).map { i -> Cake.read(value.getJSONObject(i)) }
        }
    val ordersResult =
        runCatching {
            val value = book.document.getJSONArray("orders")
            // Orders follow the same rule with a cap of 100, and one malformed order hides the
            // whole list and blocks editing.
            require(value.length() <= 100)
            (0 until value.length()).map { i -> CakeOrder.read(value.getJSONObject(i)) }
        }
    // A failed section shows as an empty list. canEdit stays false in that case, so no save can
    // overwrite the unread data with these empty lists.
    val recipes = recipesResult.getOrDefault(emptyList())
    val orders = ordersResult.getOrDefault(emptyList())
    // Editing is allowed only when every part of the document was read and the book is not locked
    val canEdit = cakeResult.isSuccess && recipesResult.isSuccess && ordersResult.isSuccess && !book.locked

    // Replaces only "current" in a copy of the document. It returns false without touching the
    // book when editing is blocked; otherwise it returns what book.save reports.
    fun saveCake(value: Cake): Boolean {
        if (!canEdit) return false
        return book.save(book.copy().put("current", value.json()))
    }

    // Upserts by id. A new id is refused once 100 orders exist, but an existing id can always be
    // rewritten. The array is rebuilt without the old entry and the value is appended, so an
    // edited order moves to the end: editing A in [A, B, C] stores [B, C, A].
    fun saveOrder(value: CakeOrder): Boolean {
        if (!canEdit) return false
        if (orders.none { it.id == value.id } && orders.size >= 100) return false
        return book.save(
            book.copy()
                .put("orders", JSONArray().also { array ->
                    orders.filter { it.id != value.id }.forEach { array.put(it.json()) }
                    array.put(value.json())
                })
        )
    }

    // Builds a customer quote from the order's own recipe snapshot, not from the current recipe.
    // Price per kg is the batch price divided by yieldKg, rounded to 2 decimals with HALF_UP: 3000
    // over 1.5 kg gives 2000.00. yieldKg must parse to a non-zero number here; CakeEditor accepts
    // only positive values.
    fun quote(order: CakeOrder) {
        val recipe = order.cake
        val lines = listOf(
            "Заказчик: ${order.buyer}",
            "Дата: ${order.day}",
            "Статус: ${order.status}",
            "Изделие: ${recipe.name}",
            "Заявленная масса выхода: ${recipe.yieldKg} кг",
            "Цена партии: ${deskMoney(recipe.price())}",
            "Цена за кг: ${
                deskMoney(
                    recipe.price()
                        .divide(deskNumber(recipe.yieldKg)!!, 2, RoundingMode.HALF_UP)
                )
            }",
            "",
            order.note,
            "Цена рассчитана по введённым данным. Условия, состав и оплату согласуйте с заказчиком самостоятельно."
        )
        // runCatching covers both the PDF build and the exporter call, so an exception from either
        // ends in the same toast.
        runCatching {
            exporter(
                DeskOutput(
                    "cake-quote.pdf",
                    "application/pdf",
                    deskPdf("Предложение кондитера", lines)
                ),
                true
            )
        }.onFailure {
            deskToast(
                context,
                "Документ не подготовлен"
            )
        }
    }

    DeskLayout("Цены кондитера", "Себестоимость, наценка и собственные заказы") {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("Калькуляция", "Состав", "Рецепты", "Заказы", "Копия и помощь").forEach {
                TextButton(onClick = { tab.value = it }) { Text(it) }
            }
        }
        // Shows book.error when it has text, and otherwise falls back to a fixed message.
        if (!canEdit) DeskNotice(
            book.error.ifBlank {
                "Данные не прочитаны; исходный файл сохранён, изменения заблокированы"
            }
        )
        // Branch order matters: the help tab is checked before cake == null. Backup and help
        // therefore stay reachable when the current recipe cannot be read, while every other tab
        // renders nothing in that case.
        when {
            tab.value == "Копия и помощь" -> DeskAbout(book, exporter)
            cake == null -> Unit
            tab.value == "Калькуляция" -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text(cake.name, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleLarge)
                DeskNotice(
                    "Ингредиенты: ${deskMoney(cake.ingredientCost())}\nТруд: ${deskMoney(cake.labor())}\nУпаковка: ${deskMoney(deskNumber(cake.packaging)!!)}\nПрочее: ${deskMoney(deskNumber(cake.other)!!)}"
                )
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Себестоимость ${deskMoney(cake.cost())}", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Цена ${deskMoney(cake.price())}",
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text("Наценка ${cake.markup}% · выход ${cake.yieldKg} кг")
                    }
                }
                // Only this editing action depends on canEdit. The two exports below stay enabled
                // in read-only mode.
                DeskAction("Труд, упаковка и наценка", canEdit) { editingCake.value = true }
                // Lists each ingredient with its cost, then labour, packaging and other costs,
                // total cost, markup, price and yield. Failures are handled the same way as in
                // quote.
                DeskAction("Калькуляция PDF · PRO", onClick = {
                    val lines = listOf(
                        cake.name
                    ) + cake.ingredients.map {
                        "${it.name}: ${it.usedQty} ${it.usedUnit} — ${deskMoney(it.cost())}"
                    } + listOf(
                        "Труд: ${cake.hours} ч × ${cake.rate} ₽ = ${deskMoney(cake.labor())}",
                        "Упаковка ${cake.packaging} ₽; прочее ${cake.other} ₽",
                        "Себестоимость ${deskMoney(cake.cost())}; наценка ${cake.markup}%; цена ${deskMoney(cake.price())}",
                        "Масса выхода ${cake.yieldKg} кг",
                        "Наценка добавляется к себестоимости; это не процент маржи. Налоги и комиссии не учтены."
                    )
                    runCatching {
                        exporter(
                            DeskOutput(
                                "cake-cost.pdf",
                                "application/pdf",
                                deskPdf("Калькуляция рецепта", lines)
                            ),
                            true
                        )
                    }.onFailure { deskToast(context, "Документ не подготовлен") }
                })
                // Writes one header row plus one row per ingredient. The stored strings are copied
                // as entered, and cost() is written as a plain decimal string.
                DeskAction("Ингредиенты CSV · PRO", onClick = {
                    val rows = listOf(
                        listOf(
                            "Ингредиент",
                            "Упаковка",
                            "Единица",
                            "Цена упаковки RUB",
                            "Расход",
                            "Единица расхода",
                            "Стоимость RUB"
                        )
                    ) + cake.ingredients.map {
                        listOf(
                            it.name,
                            it.packQty,
                            it.packUnit,
                            it.price,
                            it.usedQty,
                            it.usedUnit,
                            it.cost().toPlainString()
                        )
                    }
                    exporter(
                        DeskOutput("cake-cost.csv", "text/csv", deskCsv(rows)),
                        true
                    )
                })
                DeskNotice(
                    "Учебный рецепт показывает расчёт. Массу выхода укажите сами; она не изменяет количество ингредиентов. Налоги, доставка и комиссии не добавляются автоматически."
                )
            }
            tab.value == "Состав" -> {
                // Disabled at 200 ingredients. The draft gets a fresh id and a blank name, so
                // saving it unchanged fails validation until a name is entered.
                DeskAction("Добавить ингредиент", canEdit && cake.ingredients.size < 200) {
                    editingIngredient.value =
                        Ingredient(deskId(), "", "1", "кг", "0", "100", "г")
                }
                DeskNotice(
                    "Цена относится ко всей покупке. Килограммы переводятся в граммы, литры — в миллилитры. Массу и объём между собой приложение не переводит."
                )
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rows are keyed by ingredient id, so ids must be unique within a recipe. The
                    // ingredient save path keeps that true by filtering out the old id before
                    // appending.
                    items(cake.ingredients, key = { it.id }) { item ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = canEdit) { editingIngredient.value = item }
                        ) {
                            Row(
                                Modifier.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        item.name,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Text(
                                        "Покупка ${item.packQty} ${item.packUnit} за ${item.price} ₽\nВ рецепте ${item.usedQty} ${item.usedUnit}"
                                    )
                                }
                                Text(
                                    deskMoney(item.cost()),
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                        }
                    }
                }
            }
            tab.value == "Рецепты" -> {
                // Disabled at 80 library entries. The PRO check runs only when the button is
                // tapped.
                DeskAction(
                    "Сохранить рецепт в библиотеку · PRO",
                    canEdit && recipes.size < 80
                ) {
                    // The cast requires the composition's context to be the activity itself.
                    ProUi.guard(
                        context as ComponentActivity,
                        "Библиотека рецептов"
                    ) {
                        book.save(
                            book.copy()
                                .put(
                                    "recipes",
                                    JSONArray().also { array ->
                                        recipes.forEach { array.put(it.json()) }
                                        // Appends a copy of the current recipe under a new id.
                                        // Repeated saves therefore make separate entries, and the
                                        // current recipe keeps its own id.
                                        array.put(cake.copy(id = deskId()).json())
                                    }
                                )
                        )
                    }
                }
                DeskNotice(
                    "Текущую калькуляцию можно менять бесплатно. PRO хранит до 80 отдельных рецептов. Изменение калькуляции не меняет ранее созданные заказы."
                )
                LazyColumn(Modifier.weight(1f)) {
                    items(recipes, key = { it.id }) { recipe ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        recipe.name,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    Text(
                                        "Выход ${recipe.yieldKg} кг · ${deskMoney(recipe.price())}"
                                    )
                                }
                                // Makes this entry the current recipe, keeping the entry's id. The
                                // tab switches even when book.save returns false.
                                TextButton(
                                    onClick = {
                                        book.save(book.copy().put("current", recipe.json()))
                                        tab.value = "Калькуляция"
                                    },
                                    enabled = canEdit
                                ) { Text("Открыть") }
                                // Deletes by rebuilding the library without this entry's id.
                                TextButton(
                                    onClick = {
                                        book.save(
                                            book.copy().put(
                                                "recipes",
                                                JSONArray().also { array ->
                                                    recipes.filter { it.id != recipe.id }
                                                        .forEach { array.put(it.json()) }
                                                }
                                            )
                                        )
                                    },
                                    enabled = canEdit
                                ) { Text("Удалить") }
                            }
                        }
                    }
                }
            }
            tab.value == "Заказы" -> {
                // Uses the same 100 cap as saveOrder and the orders reader.
                val fullOrders = orders.size >= 100
                DeskAction("Новый заказ из калькуляции", canEdit && !fullOrders) {
                    // The draft copies the current cake under a fresh id as its fixed snapshot,
                    // dated today with status "Запрос". It is stored only if OrderEditor saves it.
                    val create = {
                        editingOrder.value = CakeOrder(
                            deskId(),
                            "",
                            LocalDate.now().toString(),
                            "Запрос",
                            "",
                            cake.copy(id = deskId())
                        )
                    }
                    // When three or more orders exist, the fourth and later ones go through
                    // ProUi.guard, which runs create only while the purchase is active. Below that
                    // count, create runs directly.
                    if (orders.size >= 3) ProUi.guard(
                        context as ComponentActivity,
                        "Более трёх заказов",
                        create
                    ) else create()
                }
                DeskNotice(
                    "До 3 заказов бесплатно, до 100 — PRO. Каждый заказ сохраняет собственный снимок рецепта, себестоимости и цены; изменения текущего рецепта его не затрагивают."
                )
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(orders, key = { it.id }) { order ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp)) {
                                Text(
                                    "${order.buyer} · ${order.status}",
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    "${order.day}\n${order.cake.name}\n${order.cake.yieldKg} кг · ${deskMoney(order.cake.price())}"
                                )
                                if (order.note.isNotBlank()) {
                                    Text(order.note)
                                }
                                Row(Modifier.padding(top = 6.dp)) {
                                    // Opening the editor does not depend on canEdit. saveOrder
                                    // refuses the write instead, and the dialog then stays open.
                                    TextButton(
                                        onClick = { editingOrder.value = order }
                                    ) { Text("Изменить") }
                                    TextButton(
                                        onClick = { quote(order) }
                                    ) { Text("PDF · PRO") }
                                }
                            }
                        }
                    }
                    // Sits as the last list item so it scrolls with the orders. Cost and price
                    // come from each order's snapshot, not from the current recipe.
                    item {
                        DeskAction(
                            "Все заказы CSV · PRO",
                            onClick = {
                                val rows = listOf(
                                    listOf(
                                        "Заказчик",
                                        "Дата",
                                        "Статус",
                                        "Рецепт",
                                        "Выход кг",
                                        "Себестоимость RUB",
                                        "Цена RUB",
                                        "Примечание"
                                    )
                                ) + orders.map {
                                    listOf(
                                        it.buyer,
                                        it.day,
                                        it.status,
                                        it.cake.name,
                                        it.cake.yieldKg,
                                        it.cake.cost().toPlainString(),
                                        it.cake.price().toPlainString(),
                                        it.note
                                    )
                                }
                                exporter(
                                    DeskOutput("cake-orders.csv", "text/csv", deskCsv(rows)),
                                    true
                                )
                            }
                        )
                    }
                }
            }
        }
    }
    // Editors are drawn after DeskLayout so they appear on top of it. Each onSave closes its
    // dialog only when the save returns true; on failure the dialog stays open with the user's
    // input.
    if (cake != null && editingCake.value) CakeEditor(cake, { editingCake.value = false }, {
        if (saveCake(it)) editingCake.value = false
    })
    if (cake != null && editingIngredient.value != null) IngredientEditor(
        editingIngredient.value!!,
        { editingIngredient.value = null },
        { value ->
            val items = cake.ingredients.filter { it.id != value.id } + value
            // The edited ingredient replaces any entry with the same id and is appended, so an
            // edit moves it to the last position and a new one is added at the end.
            if (saveCake(cake.copy(ingredients = items))) {
                editingIngredient.value = null
            }
        }
    )
    // Unlike the other two editors, this one does not need cake, because each order carries its
    // own recipe.
    if (editingOrder.value != null) OrderEditor(
        editingOrder.value!!,
        { editingOrder.value = null },
        { value ->
            if (saveOrder(value)) editingOrder.value = null
        }
    )
}

/**
 * Edits the labour and pricing fields while keeping the ingredients and id. Each field is raw text
 * in state remembered once from the incoming cake. On save, every number goes through deskNumber
 * and is normalised with toPlainString; yieldKg must be positive, and the copy must pass
 * Cake.validate. A failed parse hits !!, which runCatching turns into null, so parse errors and
 * validation errors share one toast.
 */
@Composable
private fun CakeEditor(cake: Cake, onClose: () -> Unit, onSave: (Cake) -> Unit) {
    val context = LocalContext.current
    val name = remember { mutableStateOf(cake.name) }
    val hours = remember { mutableStateOf(cake.hours) }
    val rate = remember { mutableStateOf(cake.rate) }
    val packaging = remember { mutableStateOf(cake.packaging) }
    val other = remember { mutableStateOf(cake.other) }
    val markup = remember { mutableStateOf(cake.markup) }
    val yieldKg = remember { mutableStateOf(cake.yieldKg) }
    DeskForm("Труд и цена рецепта", onClose, {
        val value = runCatching {
            cake.copy(
                name = deskName(name.value),
                hours = deskNumber(hours.value)!!.toPlainString(),
                rate = deskNumber(rate.value)!!.toPlainString(),
                packaging = deskNumber(packaging.value)!!.toPlainString(),
                other = deskNumber(other.value)!!.toPlainString(),
                markup = deskNumber(markup.value)!!.toPlainString(),
                yieldKg = deskNumber(yieldKg.value, positive = true)!!.toPlainString()
            ).also(Cake::validate)
        }.getOrNull()
        if (value == null) {
            deskToast(
                context,
                "Проверьте неотрицательные суммы, положительный выход и наценку 0–1000%"
            )
        } else {
            onSave(value)
        }
    }) {
        DeskField("Название рецепта", name.value, { name.value = it })
        DeskField("Время работы, ч", hours.value, { hours.value = it }, true)
        DeskField("Ставка за час, ₽", rate.value, { rate.value = it }, true)
        DeskField("Упаковка, ₽", packaging.value, { packaging.value = it }, true)
        DeskField("Другие расходы, ₽", other.value, { other.value = it }, true)
        DeskField("Наценка к себестоимости, %", markup.value, { markup.value = it }, true)
        DeskField("Масса готовой партии, кг", yieldKg.value, { yieldKg.value = it }, true)
    }
}

/**
 * Edits one ingredient. Units are chosen only from cakeUnits chips. On save, packQty must be
 * positive and the numbers are normalised with toPlainString. Ingredient.validate also requires
 * both units to share a family. Any failure shows one toast and keeps the dialog open.
 */
@Composable
private fun IngredientEditor(
    ingredient: Ingredient,
    onClose: () -> Unit,
    onSave: (Ingredient) -> Unit
) {
    val context = LocalContext.current
    val name = remember { mutableStateOf(ingredient.name) }
    val packQty = remember { mutableStateOf(ingredient.packQty) }
    val packUnit = remember { mutableStateOf(ingredient.packUnit) }
    val price = remember { mutableStateOf(ingredient.price) }
    val usedQty = remember { mutableStateOf(ingredient.usedQty) }
    val usedUnit = remember { mutableStateOf(ingredient.usedUnit) }
    DeskForm("Ингредиент", onClose, {
        val value = runCatching {
            ingredient.copy(
                name = deskName(name.value),
                packQty = deskNumber(packQty.value, positive = true)!!.toPlainString(),
                packUnit = packUnit.value,
                price = deskNumber(price.value)!!.toPlainString(),
                usedQty = deskNumber(usedQty.value)!!.toPlainString(),
                usedUnit = usedUnit.value
            ).also(Ingredient::validate)
        }.getOrNull()
        if (value == null) {
            deskToast(
                context,
                "Проверьте количество и совместимость единиц: масса, объём или штуки"
            )
        } else {
            onSave(value)
        }
    }) {
        DeskField("Название", name.value, { name.value = it })
        DeskField("Количество в покупке", packQty.value, { packQty.value = it }, true)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            cakeUnits.forEach {
                FilterChip(
                    selected = packUnit.value == it,
                    onClick = { packUnit.value = it },
                    label = { Text(it) })
            }
        }
        DeskField("Цена всей покупки, ₽", price.value, { price.value = it }, true)
        DeskField("Расход в рецепте", usedQty.value, { usedQty.value = it }, true)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            cakeUnits.forEach {
                FilterChip(
                    selected = usedUnit.value == it,
                    onClick = { usedUnit.value = it },
                    label = { Text(it) })
            }
        }
    }
}

/**
 * Edits the buyer, date, status and note; the recipe snapshot is shown but cannot be changed.
 * Validation reuses the reader: the edited copy is written to JSON and parsed back with
 * CakeOrder.read, so anything rejected on load is rejected here too. Before that, buyer goes
 * through deskName and day and note are trimmed.
 */
@Composable
private fun OrderEditor(
    order: CakeOrder,
    onClose: () -> Unit,
    onSave: (CakeOrder) -> Unit
) {
    val context = LocalContext.current
    val buyer = remember { mutableStateOf(order.buyer) }
    val day = remember { mutableStateOf(order.day) }
    val status = remember { mutableStateOf(order.status) }
    val note = remember { mutableStateOf(order.note) }
    DeskForm("Данные заказа", onClose, {
        val value = runCatching {
            order.copy(
                buyer = deskName(buyer.value),
                day = day.value.trim(),
                status = status.value,
                note = note.value.trim()
            ).also { CakeOrder.read(it.json()) }
        }.getOrNull()
        if (value == null) deskToast(
            context,
            "Укажите заказчика и дату ГГГГ-ММ-ДД"
        ) else onSave(value)
    }) {
        Text(
            "${order.cake.name}\n${order.cake.yieldKg} кг · ${deskMoney(order.cake.price())}"
        )
        DeskField("Заказчик", buyer.value, { buyer.value = it })
        DeskField("Дата ГГГГ-ММ-ДД", day.value, { day.value = it })
        // Status can be changed only to one of these four values. A loaded status outside the list
        // stays as it is until a chip is picked.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf(
                "Запрос",
                "Согласован",
                "Готов",
                "Выдан"
            ).forEach {
                FilterChip(
                    selected = status.value == it,
                    onClick = { status.value = it },
                    label = { Text(it) })
            }
        }
        DeskField("Пожелания и условия", note.value, { note.value = it }, minLines = 3)
        DeskNotice("Рецепт и цена зафиксированы при создании заказа. Для другой калькуляции создайте отдельный заказ.")
    }
}
