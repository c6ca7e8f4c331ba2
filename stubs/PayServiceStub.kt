// Stand-in for the purchase service that ProPurchase calls at https://pay-service.example/apps-pay
// (checkout, order state, licences). An HTTPS server on 127.0.0.1:443, reached through the JVM
// settings that pom.xml gives (jdk.net.hosts.file, javax.net.ssl.trustStore), with the certificate
// that build/android.sh makes. Orders are kept in memory by orderSecret and stay "pending" (unpaid):
// only a test's own call to setState changes that. No licence is ever signed here, so
// /v1/entitlement always refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object PayServiceStub {
    class Order(val email: String, var state: String = "pending", var retryAllowed: Boolean = false)

    val orders = ConcurrentHashMap<String, Order>()
    /** Every request that reached the service: its path and JSON body. */
    val requests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private var server: HttpsServer? = null

    @Synchronized
    fun up() {
        if (server != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("pay.stub.keystore")).inputStream().use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/apps-pay/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
    }

    /** A test's own call: what the payment provider reported for an order. */
    fun setState(secret: String, state: String, retryAllowed: Boolean = false) {
        orders.getValue(secret).apply { this.state = state; this.retryAllowed = retryAllowed }
    }

    private fun handle(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val path = exchange.requestURI.path.removePrefix("/apps-pay")
        requests += path to body
        val secret = body.optString("orderSecret")
        when (path) {
            "/v1/checkout" -> {
                val order = orders.getOrPut(secret) { Order(body.getString("email")) }
                if (order.email != body.getString("email")) return answer(exchange, 409)
                body.optString("retryOfOrderSecret").takeIf { it.isNotEmpty() }?.let { orders[it]?.retryAllowed = false }
                answer(exchange, 200, JSONObject().put("orderSecret", secret).put("checkoutUrl", "https://app.lava.top/pay/$secret"))
            }
            "/v1/order-state" -> {
                val order = orders[secret] ?: return answer(exchange, 404)
                val expected = body.optString("expectedEmail")
                if (expected.isNotEmpty() && expected != order.email) return answer(exchange, 409)
                answer(exchange, 200, JSONObject().put("state", order.state).put("retryAllowed", order.retryAllowed))
            }
            // No licence can be signed here.
            "/v1/entitlement" -> answer(exchange, 409)
            else -> answer(exchange, 404)
        }
    }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject? = null) {
        val bytes = (json ?: JSONObject().put("error", code)).toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
