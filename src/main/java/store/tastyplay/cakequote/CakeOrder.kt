/*
 * Wraps a Cake in a customer order with the same JSON keys both ways; read builds the nested Cake
 * through Cake.read, then checks buyer, note, day and status.
 */
package store.tastyplay.cakequote

import java.time.LocalDate
import org.json.JSONObject

data class CakeOrder(
    val id: String, val buyer: String, val day: String, val status: String,
    val note: String, val cake: Cake
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("buyer", buyer).put("day", day)
        .put("status", status).put("note", note).put("cake", cake.json())

    companion object {
        fun read(j: JSONObject) = CakeOrder(
            j.getString("id"), j.getString("buyer"), j.getString("day"),
            j.getString("status"), j.getString("note"), Cake.read(j.getJSONObject("cake"))
        ).apply {
            require(buyer.isNotBlank() && buyer.length <= 120 && note.length <= 1200)
            // The result is discarded; the call only throws if day is not an ISO yyyy-MM-dd date.
            LocalDate.parse(day)
            require(status in listOf("Запрос", "Согласован", "Готов", "Выдан"))
        }
    }
}
