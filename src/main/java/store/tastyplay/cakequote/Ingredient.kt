/*
 * Models one recipe ingredient whose quantities and price are kept as strings. It checks them,
 * prices the used share of a purchase and round-trips through JSON. read validates each instance
 * as soon as it is built, so any Ingredient it returns has parseable numbers and compatible units.
 * cost relies on that, because it force-unwraps every parsed number.
 */
package store.tastyplay.cakequote

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

data class Ingredient(
    val id: String,
    val name: String,
    val packQty: String,
    val packUnit: String,
    val price: String,
    val usedQty: String,
    val usedUnit: String
) {
    /**
     * Each require throws IllegalArgumentException on failure. The checks are: the name is not
     * blank and at most 120 characters, both units are in cakeUnits and share one unitFamily, and
     * all three numbers parse with deskNumber.
     */
    fun validate() {
        require(name.isNotBlank() && name.length <= 120 && packUnit in cakeUnits && usedUnit in cakeUnits)
        require(unitFamily(packUnit) == unitFamily(usedUnit))
        // Only packQty must be positive, since it becomes the divisor in cost().
        require(deskNumber(packQty, positive = true) != null && deskNumber(usedQty) != null && deskNumber(price) != null)
    }

    /**
     * Computes price × usedQty × unitFactor(usedUnit) ÷ (packQty × unitFactor(packUnit)), to 6
     * decimals with HALF_UP. When both units are the same, the factors cancel: cream bought as 500
     * мл for 240 and used at 300 мл gives 240 × 300 ÷ 500 = 144.000000. Call it only on a
     * validated instance, since each !! throws when a number does not parse.
     */
    fun cost(): BigDecimal {
        return deskNumber(price)!!
            .multiply(deskNumber(usedQty)!!)
            .multiply(unitFactor(usedUnit))
            .divide(deskNumber(packQty)!!.multiply(unitFactor(packUnit)), 6, RoundingMode.HALF_UP)
    }

    /**
     * Writes exactly the seven keys that read expects, so read(json()) gives back an equal
     * Ingredient.
     */
    fun json(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("packQty", packQty)
            .put("packUnit", packUnit)
            .put("price", price)
            .put("usedQty", usedQty)
            .put("usedUnit", usedUnit)
    }

    companion object {
        /**
         * getString throws JSONException when a key is missing, and validate then rejects bad
         * values, so every instance returned here has passed validate.
         */
        fun read(j: JSONObject): Ingredient {
            return Ingredient(
                j.getString("id"),
                j.getString("name"),
                j.getString("packQty"),
                j.getString("packUnit"),
                j.getString("price"),
                j.getString("usedQty"),
                j.getString("usedUnit")
            ).also { it.validate() }
        }
    }
}
