/*
 * Manages a paid PRO unlock. It creates checkout orders on a remote purchase service, checks their
 * state, and keeps a signed licence that unlocks PRO on this device. Every network call goes
 * through request, which POSTs JSON over HTTPS and turns any non-2xx status into a
 * PurchaseRequestException. Every licence that is received or restored passes through verify
 * before it is used or saved. The methods share one preferences file, which holds the current
 * orderSecret and its email, a retry marker, earlier secrets, the licence and the latest clock
 * time seen; most writes use commit and stop the flow if the save fails.
 */
package store.tastyplay.cakequote

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Patterns
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class ProPurchase(context: Context) {
    /**
     * Every method below reads and writes the same keys here, so renaming a key leaves previously
     * stored purchases unread.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "native-pro-purchase-v1",
        Context.MODE_PRIVATE,
    )
    /**
     * The id is created once per install and committed before it is used, so construction throws
     * rather than hand out an id that would change on the next launch. verify requires a current
     * licence's installationId to equal it.
     */
    val installationId: String = prefs.getString("installationId", null) ?: run {
        val created = UUID.randomUUID().toString()
        check(prefs.edit().putString("installationId", created).commit()) {
            "Не удалось сохранить ID установки"
        }
        created
    }

    /**
     * request refuses to run, and active reports false, unless the service URL is HTTPS and a
     * public key is set.
     */
    val ready: Boolean get() = PURCHASE_URL.startsWith("https://") && PUBLIC_KEY.isNotBlank()

    /**
     * Any parse, signature, expiry or installation failure is caught and turned into false, so
     * callers cannot tell a missing licence from an expired one.
     */
    fun active(): Boolean = ready && runCatching {
        val licence = prefs.getString("licence", null) ?: return@runCatching false
        verify(JSONObject(licence), requireCurrent = true)
        true
    }.getOrDefault(false)

    /**
     * These three only look for stored keys and make no network call; savedEmail returns an empty
     * string when nothing was saved.
     */
    fun hasOrder(): Boolean = prefs.getString("orderSecret", null) != null
    fun savedEmail(): String = prefs.getString("orderEmail", "").orEmpty()
    fun hasPreviousOrder(): Boolean = prefs.getString("previousOrderSecret", null) != null

    /**
     * Returns the payment URL to open. An existing secret is reused unless a retry is pending, and
     * the server state is checked first so that a completed, failed, unresolved or revoked order
     * blocks a second invoice.
     */
    fun start(
        email: String,
        purchaseConsent: Boolean,
        dataConsent: Boolean,
    ): String {
        require(purchaseConsent && dataConsent) {
            "Подтвердите условия покупки и отдельное согласие на обработку данных"
        }
        require(email.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            "Укажите свою почту для покупки"
        }
        var secret = prefs.getString("orderSecret", null)
        // A retry marker means retryFailed has already put a fresh secret in place, so the state
        // check against the old order is skipped.
        val retryRequired = prefs.getString("retryOfOrderSecret", null) != null
        if (secret != null && !retryRequired) {
            // A 404 means the server has no order for this secret. It becomes "unknown", which
            // matches no branch below, so checkout goes ahead with the same secret; any other
            // failure is rethrown.
            val state = runCatching { orderState(email) }
                .recoverCatching { error ->
                    if (error is PurchaseRequestException && error.statusCode == 404) {
                        JSONObject().put("state", "unknown")
                    } else {
                        throw error
                    }
                }.getOrThrow()
            // "pending" and "unknown" fall through so that the saved invoice can be continued.
            when (state.getString("state")) {
                "completed" -> {
                    // The licence is fetched and saved before the error is raised, so the caller
                    // ends up with PRO active.
                    refresh()
                    error("Оплата уже подтверждена. PRO открыт; платить ещё раз не нужно.")
                }
                "failed" -> error(
                    "Этот счёт завершился без оплаты. Выберите «Новый счёт после неудачной оплаты»."
                )
                "unresolved" -> error(
                    "Результат создания счёта не определён. Не платите повторно; напишите в поддержку."
                )
                "revoked" -> error("Покупка отозвана. Обратитесь в поддержку.")
            }
        }
        // The new secret is committed before the checkout call, so if that call fails the next
        // attempt reuses it instead of creating a second order.
        if (secret == null) {
            secret = newOrderKey()
            check(prefs.edit().putString("orderSecret", secret).commit()) {
                "Не удалось сохранить заказ"
            }
        }
        check(prefs.edit().putString("orderEmail", email).commit()) {
            "Не удалось сохранить почту заказа"
        }
        // The expected price and consent version go to the server with the order.
        // retryOfOrderSecret, when present, links the new order to the failed one.
        val response = request(
            "/v1/checkout",
            JSONObject()
                .put("email", email)
                .put("installationId", installationId)
                .put("expectedPriceRub", PRICE_RUB)
                .put("source", SOURCE)
                .put("orderSecret", secret)
                .put("purchaseConsent", purchaseConsent)
                .put("dataConsent", dataConsent)
                .put("consentVersion", CONSENT_VERSION)
                .apply {
                    prefs.getString("retryOfOrderSecret", null)?.let {
                        put("retryOfOrderSecret", it)
                    }
                },
        )
        val responseSecret = response.getString("orderSecret")
        // The echoed secret must equal the one sent and have 43 characters, which is the length of
        // 32 bytes in unpadded URL-safe Base64 as produced by newOrderKey.
        require(responseSecret == secret && responseSecret.matches(Regex("[A-Za-z0-9_-]{43}"))) {
            "Некорректное подтверждение заказа"
        }
        val parsed = response.getString("checkoutUrl")
        val uri = URL(parsed)
        // The subdomain check needs a leading dot, so a host that only ends with the same letters
        // fails, while a real subdomain passes.
        val allowedLavaHost = uri.host == "lava.top" || uri.host.endsWith(".lava.top")
        require(uri.protocol == "https" && allowedLavaHost && uri.userInfo == null) {
            "Сервис вернул неизвестный адрес оплаты"
        }
        // The retry marker is cleared only after a valid URL arrives, so a failed retry checkout
        // is resent with the same linked secret.
        check(prefs.edit()
            .putString("orderSecret", responseSecret)
            .putString("orderEmail", email)
            .remove("retryOfOrderSecret")
            .commit()
        ) { "Не удалось сохранить заказ" }
        return uri.toString()
    }

    /**
     * The old secret goes into the history list and into both previousOrderSecret and
     * retryOfOrderSecret. A fresh secret replaces it, and start then sends a checkout that carries
     * the link.
     */
    fun retryFailed(
        email: String,
        purchaseConsent: Boolean,
        dataConsent: Boolean,
    ): String {
        require(purchaseConsent && dataConsent) {
            "Подтвердите условия покупки и согласие на обработку данных"
        }
        require(email.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            "Укажите почту прежнего заказа"
        }
        // This check means a failed order can have at most one replacement stored and pending at a
        // time.
        require(prefs.getString("retryOfOrderSecret", null) == null) {
            "Повторная попытка уже сохранена. Продолжите её обычной кнопкой оплаты; не создавайте ещё один счёт."
        }
        // The email is sent as expectedEmail, so the server can compare it with the email on the
        // stored order.
        val state = orderState(email)
        if (state.getString("state") == "completed") {
            refresh()
            error("Оплата уже подтверждена. PRO открыт; платить ещё раз не нужно.")
        }
        require(state.getString("state") == "failed" && state.optBoolean("retryAllowed")) {
            "Новый счёт недоступен: прежний не завершился статусом FAILED или повтор уже создан. Проверьте оплату; ожидающий счёт можно продолжить обычной кнопкой."
        }
        val previous = checkNotNull(prefs.getString("orderSecret", null)) { "Заказ не найден" }
        val previousOrders = JSONArray(prefs.getString("previousOrders", "[]"))
        // The history holds at most 64 secrets. With 63 stored, a 64th is still added; with 64
        // stored, the retry is refused.
        require(previousOrders.length() < 64) {
            "Сохранено много попыток. Напишите в поддержку; история покупок сохранена."
        }
        previousOrders.put(previous)
        val replacement = newOrderKey()
        // All keys change in a single commit, so if the commit fails nothing is swapped and no
        // invoice is requested.
        check(prefs.edit()
            .putString("previousOrders", previousOrders.toString())
            .putString("previousOrderSecret", previous)
            .putString("retryOfOrderSecret", previous)
            .putString("orderSecret", replacement)
            .putString("orderEmail", email)
            .commit()
        ) { "Не удалось сохранить повторную попытку. Новый счёт не запрошен." }
        return start(email, purchaseConsent, dataConsent)
    }

    fun refresh() {
        val secret = checkNotNull(prefs.getString("orderSecret", null)) {
            "Покупка не найдена. Выберите сохранённую копию покупки."
        }
        confirm(secret)
    }

    /**
     * refreshPrevious lets a payment that completed on the replaced order still unlock PRO;
     * confirm then makes that older secret current again.
     */
    fun refreshPrevious() {
        val secret = checkNotNull(prefs.getString("previousOrderSecret", null)) {
            "Предыдущей попытки нет"
        }
        confirm(secret)
    }

    /**
     * Known states return a message instead of throwing. An already active licence is renewed from
     * the server before the success message.
     */
    fun checkPayment(): String {
        if (active()) {
            refresh()
            return "Покупка подтверждена. PRO открыт."
        }
        // Any failure in the state lookup, including having no saved order, becomes null.
        val state = runCatching { orderState() }.getOrNull()?.getString("state")
        return when (state) {
            "completed" -> {
                refresh()
                "Оплата подтверждена. PRO открыт. Сохраните копию покупки."
            }
            "pending" -> "Lava ещё не подтвердила оплату. Если уже платили, не платите снова. Подождите и проверьте позже; если не платили, можно продолжить сохранённый счёт обычной кнопкой."
            "failed" -> "Lava вернула FAILED: счёт завершился без подтверждённой оплаты. Для новой попытки выберите «Новый счёт после неудачной оплаты»."
            "unresolved" -> "Результат создания счёта не определён. Не создавайте новый заказ; напишите в поддержку."
            "revoked" -> "Доступ отозван. Не оплачивайте повторно; напишите в поддержку."
            // When no state is available, confirmation is still attempted; if it fails, its
            // exception propagates instead of this message.
            null -> {
                refresh()
                "Покупка подтверждена. PRO открыт."
            }
            else -> "Результат создания счёта не определён. Не создавайте новый заказ; напишите в поддержку."
        }
    }

    /**
     * Only start and retryFailed pass an email; checkPayment asks without one.
     */
    private fun orderState(email: String? = null): JSONObject {
        val secret = checkNotNull(prefs.getString("orderSecret", null)) { "Сохранённого заказа пока нет" }
        return request(
            "/v1/order-state",
            JSONObject()
                .put("orderSecret", secret)
                .put("installationId", installationId)
                .put("source", SOURCE)
                .apply { if (email != null) put("expectedEmail", email) },
        )
    }

    /**
     * The copy holds the order secret and the signed licence as UTF-8 JSON. The !! below relies on
     * active() having just found a stored licence.
     */
    fun backup(): ByteArray {
        require(active()) { "Сначала подтвердите покупку" }
        return JSONObject()
            .put("format", "native-pro-purchase")
            .put("version", 1)
            .put("orderSecret", prefs.getString("orderSecret", null))
            .put("licence", JSONObject(prefs.getString("licence", null)!!))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Before a typed code is stored, the server must report it active and its licence must verify
     * for this installation.
     */
    fun claimCode(secret: String) {
        require(secret.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректный код доступа" }
        val response = request(
            "/v1/entitlement",
            JSONObject()
                .put("orderSecret", secret)
                .put("installationId", installationId)
                .put("source", SOURCE),
        )
        require(response.optString("state") == "active") { "Код не активен" }
        val licence = response.getJSONObject("licence")
        verify(licence, requireCurrent = true)
        check(prefs.edit()
            .putString("orderSecret", secret)
            .putString("licence", licence.toString())
            .commit()
        ) { "Не удалось сохранить доступ" }
    }

    fun restore(bytes: ByteArray) {
        // Size is checked before decoding. A decoder from newDecoder reports malformed UTF-8 as an
        // exception instead of substituting characters.
        require(bytes.size <= 64 * 1024) { "Копия покупки больше 64 КБ" }
        val backup = JSONObject(
            Charsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(bytes),
            ).toString(),
        )
        require(backup.getString("format") == "native-pro-purchase" && backup.getInt("version") == 1) {
            "Нужна копия покупки этого приложения"
        }
        val secret = backup.getString("orderSecret")
        require(secret.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректная копия покупки" }
        val cachedLicence = backup.getJSONObject("licence")
        // The cached licence gets a signature, identity and time-span check only, without expiry
        // or installation checks, so an old copy or one from another device passes. Access is
        // granted only from the fresh server licence below.
        verify(cachedLicence, requireCurrent = false)

        val current = request(
            "/v1/entitlement",
            JSONObject()
                .put("orderSecret", secret)
                .put("installationId", installationId)
                .put("source", SOURCE),
        )
        require(current.optString("state") == "active") { "Покупка не активна" }
        val licence = current.getJSONObject("licence")
        verify(licence, requireCurrent = true)
        check(prefs.edit()
            .putString("orderSecret", secret)
            .putString("licence", licence.toString())
            .commit()
        ) { "Не удалось восстановить покупку" }
    }

    /**
     * A revocation removes the stored licence only when the secret is the current one, so checking
     * an older order cannot wipe it. Otherwise the licence is verified and saved with the secret,
     * and any retry marker is cleared.
     */
    private fun confirm(secret: String) {
        val response = request(
            "/v1/entitlement",
            JSONObject()
                .put("orderSecret", secret)
                .put("installationId", installationId)
                .put("source", SOURCE),
        )
        if (response.optString("state") == "revoked") {
            if (secret == prefs.getString("orderSecret", null)) {
                prefs.edit().remove("licence").commit()
            }
            error("Доступ к покупке отозван после возврата или оспаривания платежа. Напишите в поддержку, если это ошибка.")
        }
        val licence = response.getJSONObject("licence")
        verify(licence, requireCurrent = true)
        check(prefs.edit()
            .putString("licence", licence.toString())
            .putString("orderSecret", secret)
            .remove("retryOfOrderSecret")
            .commit()
        ) { "Не удалось сохранить подтверждение покупки" }
    }

    private fun request(path: String, data: JSONObject): JSONObject {
        require(ready) { "Оплата пока готовится к запуску" }
        // With redirects off, the POST body and the reply stay with the configured host.
        val connection = (URL(PURCHASE_URL + path).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        val payload = data.toString().toByteArray(Charsets.UTF_8)
        // Fixed-length streaming sends the exact byte count without buffering the whole body in
        // the connection.
        connection.setFixedLengthStreamingMode(payload.size)
        return try {
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            if (code !in 200..299) {
                val message = when (code) {
                    423 -> "В покупке уже три установки. Напишите в поддержку, чтобы отключить прежнее устройство."
                    409 -> "Покупка ещё не подтверждена или данные заказа отличаются. Проверьте почту прежнего заказа. Если оплатили, не платите повторно; попробуйте подтверждение позже или напишите в поддержку."
                    429 -> "Слишком много запросов. Попробуйте чуть позже."
                    else -> "Сервис оплаты временно недоступен. Код $code"
                }
                // The status code stays in the exception, which lets start treat 404 differently
                // from other failures.
                throw PurchaseRequestException(code, message)
            }
            connection.inputStream.use {
                // The response body is read with a 128 KiB cap.
                val body = readProLimited(it, 128 * 1024)
                JSONObject(String(body, Charsets.UTF_8))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks run in a fixed order: payload size, then the RSA SHA-256 signature over the exact
     * payload bytes, then the identity fields and time span. It returns the parsed payload.
     */
    private fun verify(licence: JSONObject, requireCurrent: Boolean): JSONObject {
        val payload = licence.getString("payload")
        require(payload.toByteArray(Charsets.UTF_8).size <= 8_192) {
            "Слишком большая лицензия"
        }
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(payload.toByteArray(Charsets.UTF_8))
        }
        require(
            verifier.verify(
                Base64.decode(
                    licence.getString("signature"),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
                ),
            ),
        ) {
            "Подпись покупки не подтверждена"
        }
        val body = JSONObject(payload)
        require(
            body.getString("issuer") == "rustore-native-pro-v1" &&
                body.getString("product") == PRODUCT &&
                body.getString("app") == "store.tastyplay.cakequote",
        ) { "Лицензия другого приложения" }
        // This only checks that licenceId parses as a UUID; anything else throws.
        UUID.fromString(body.getString("licenceId"))
        val issued = body.getLong("issuedAt")
        val expires = body.getLong("validUntil")
        // Times are epoch seconds, and a licence may span at most 2,678,400 s (31 days). With
        // issued 1,000, validUntil 2,679,400 passes and 2,679,401 fails.
        require(
            issued > 0 &&
                expires > issued &&
                expires - issued <= 31 * 24 * 60 * 60,
        ) { "Некорректный срок подтверждения" }
        if (requireCurrent) {
            // The latest seen time is kept so that turning the clock back does not extend a licence.
            val now = maxOf(System.currentTimeMillis() / 1_000, prefs.getLong("latestTime", 0))
            // The issue time may be up to 300 s ahead of now to allow for clock skew between
            // device and server.
            require(
                issued <= now + 5 * 60 &&
                    expires > now &&
                    body.getString("installationId") == installationId,
            ) { "Обновите подтверждение покупки через интернет" }
            // apply writes asynchronously, so a failed save here does not fail the check.
            prefs.edit().putLong("latestTime", now).apply()
        }
        return body
    }

    /**
     * 32 random bytes encode to 43 characters with no padding, which is the shape the regex checks
     * elsewhere expect.
     */
    private fun newOrderKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun readProLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            // The check runs before each write, so a body of exactly the limit is accepted and one
            // more byte throws.
            require(output.size() + read <= limit) { "Ответ сервера слишком большой" }
            output.write(buffer, 0, read)
        }
    }

    /**
     * ready depends on the first two constants.
     */
    private companion object {
        const val PURCHASE_URL = "https://pay-service.example/apps-pay"
        const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2DM5tw2Xrm1d2RfZT1Iz/d5QjllXO8cRew6jub5axKR2Vb2NznFnuEYBFi68oYYSw2ZVJ3zhw6MBuHzXGX072bA9qM32pwKU3jYlGjsBkWZ4IQnP3VxIc/HDapCGCPH2vab/uAbZJhZUqaqByVcdNavqW4uSuYeAxM85GnQyTqC0hQJr+SGGFQDJ8hNmQ4RrXidHRWKlM2Xk4/9ELymX3j7rkDTanCvX3DO9YqSt5bwBlLurk1CrLIGXBhel8Zi/XJPZF1qIR2WOlcCtE9geiM8vCduHOGaL9p8p3YWeGukl4qXUHvH/FQv7N2MMsKyZTTATPdhyTEj8ntohQmpAjQIDAQAB"
        const val SOURCE = "store.tastyplay.cakequote"
        const val PRODUCT = "store.tastyplay.cakequote.pro.v1"
        const val PRICE_RUB = 499
        const val CONSENT_VERSION = "2026-10-10"
    }
}
