/*
 * Lists the accepted unit names; unitFamily groups them and fails on any other name, while
 * unitFactor gives 1000 for кг and л and 1 otherwise.
 */
package store.tastyplay.cakequote

import java.math.BigDecimal

val cakeUnits = listOf("г", "кг", "мл", "л", "шт")

// 0 = mass, 1 = volume, 2 = pieces
internal fun unitFamily(unit: String) = when (unit) {
    "г", "кг" -> 0; "мл", "л" -> 1; "шт" -> 2
    else -> error("Неизвестная единица")
}

internal fun unitFactor(unit: String) = if (unit in listOf("кг", "л")) BigDecimal(1000) else BigDecimal.ONE
