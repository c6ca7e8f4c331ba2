/*
 * Holds a cake recipe whose numeric fields are kept as strings, checks them, and turns them into a
 * cost and a selling price. read builds a Cake from JSON and runs validate before returning it,
 * and json writes the same keys back. cost and price parse the strings through deskNumber and
 * force non-null with !!, so they rely on validate having passed.
 */
package store.tastyplay.cakequote

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

data class Cake(
    val id: String,
    val name: String,
    val ingredients: List<Ingredient>,
    val hours: String,
    val rate: String,
    val packaging: String,
    val other: String,
    val markup: String,
    val yieldKg: String
) {
    fun validate() {
        require(name.isNotBlank() && name.length <= 120)
        require(ingredients.size <= 200)
        ingredients.forEach { it.validate() }
        // Ingredient ids must be unique, so one repeated id fails the check.
        require(ingredients.map { it.id }.distinct().size == ingredients.size)
        listOf(hours, rate, packaging, other).forEach { v ->
            require(deskNumber(v) != null)
        }
        val m = deskNumber(markup)
        require(m != null && m.compareTo(BigDecimal(1000)) <= 0)
        // Unlike the other fields, yieldKg is parsed with positive = true; both markup and yield
        // are capped at 1000.
        val y = deskNumber(yieldKg, positive = true)
        require(y != null && y.compareTo(BigDecimal(1000)) <= 0)
    }

    fun ingredientCost(): BigDecimal = ingredients.fold(BigDecimal.ZERO) { s, i -> s + i.cost() }
    fun labor(): BigDecimal = deskNumber(hours)!! * deskNumber(rate)!!
    fun cost(): BigDecimal =
        (ingredientCost() + labor() + deskNumber(packaging)!! + deskNumber(other)!!).setScale(2, RoundingMode.HALF_UP)
    /**
     * Markup is a percent: cost 100.00 with markup 25 gives 100.00 × 1.25 = 125.00, rounded half
     * up to two places.
     */
    fun price(): BigDecimal =
        (cost() * (BigDecimal.ONE + deskNumber(markup)!!.divide(BigDecimal(100)))).setScale(2, RoundingMode.HALF_UP)

    fun json(): JSONObject = JSONObject()
        .put("id", id).put("name", name)
        .put("ingredients", JSONArray().apply { ingredients.forEach { put(it.json()) } })
        .put("hours", hours).put("rate", rate)
        .put("packaging", packaging).put("other", other)
        .put("markup", markup).put("yieldKg", yieldKg)

    companion object {
        fun read(j: JSONObject): Cake {
            val a = j.getJSONArray("ingredients")
            // The length is checked before mapping, so an oversized array is rejected before any
            // Ingredient is read.
            require(a.length() <= 200)
            return Cake(
                j.getString("id"), j.getString("name"),
                (0 until a.length()).map { Ingredient.read(a.getJSONObject(it)) },
                j.getString("hours"), j.getString("rate"), j.getString("packaging"),
                j.getString("other"), j.getString("markup"), j.getString("yieldKg")
            ).apply(Cake::validate)
        }
    }
}
