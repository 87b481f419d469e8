/*
 * Sends API requests through a relay. Each call builds a BHTTP message for the backend host, seals
 * it with a cached key configuration, POSTs the sealed bytes to the relay through the raw http
 * helper, then opens and decodes the reply into a Response. The key configuration is fetched
 * lazily from the backend and kept in a volatile field shared by all callers; the second attempt
 * forces a refetch.
 */
package help.recourse.app

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Oblivious HTTP (RFC 9458): запрос кодируется в BHTTP, шифруется ключом
 * из /ohttp/keys и уходит POST на relay, который пересылает его на api.
 * Заголовок доступа (x-recourse-access) едет внутри зашифрованного запроса.
 */
object RelayClient {

    class Response(val status: Int, val body: ByteArray) {
        fun json() = JSONObject(String(body))
    }

    /**
     * Volatile makes a config cached by one thread visible to others. Two threads may fetch at the
     * same time, and the last write wins.
     */
    @Volatile private var keyConfig: Ohttp.KeyConfig? = null

    /**
     * With refresh false, a cached config is returned without any network call. Otherwise the keys
     * are fetched with a direct GET to the backend, not through the relay, and the result is
     * cached.
     */
    private fun config(refresh: Boolean): Ohttp.KeyConfig {
        if (!refresh) keyConfig?.let { return it }
        val (_, body) = http("GET", BuildConfig.BACKEND_URL.trimEnd('/') + "/ohttp/keys", null, null)
        return Ohttp.KeyConfig.decode(body).also { keyConfig = it }
    }

    /**
     * The access bytes are Base64-encoded with NO_WRAP because a line break would corrupt the
     * header value. Without json, the body is an empty array.
     */
    fun request(method: String, path: String, json: JSONObject? = null, access: ByteArray? = null): Response {
        val headers = mutableListOf<Pair<String, String>>()
        if (json != null) headers.add("content-type" to "application/json")
        if (access != null) {
            headers.add("x-recourse-access" to Base64.encodeToString(access, Base64.NO_WRAP))
        }
        // Only the host of BACKEND_URL becomes the authority. The scheme is fixed to https and any
        // port is dropped.
        val api = URL(BuildConfig.BACKEND_URL)
        val msg = Bhttp.encodeRequest(Bhttp.Request(
            method = method, scheme = "https", authority = api.host, path = path,
            headers = headers, body = json?.toString()?.toByteArray() ?: ByteArray(0),
        ))
        // Второй круг — при 400 от relay на первой попытке:
        // перечитываем конфигурацию ключей и пробуем ещё раз.
        repeat(2) { attempt ->
            val recipient = CryptoScheme.generateRecipientKeyPair()
            val sealed = Ohttp.sealRequest(
                CryptoScheme.x25519, config(refresh = attempt == 1), msg,
                recipient.secretKey, recipient.publicKey,
            )
            val (status, resp) = http("POST", BuildConfig.RELAY_URL, Ohttp.REQUEST_TYPE, sealed.encapsulated)
            // A second-attempt 400 does not skip here; it falls through to the IOException below.
            if (status == 400 && attempt == 0) return@repeat
            if (status != 200) throw IOException("relay HTTP $status")
            // The response can only be opened by the same sealed object that produced this
            // attempt's request.
            val inner = Bhttp.decodeResponse(sealed.openResponse(resp))
            return Response(inner.status, inner.body)
        }
        throw IOException("relay: не удалось")
    }

    /**
     * Timeouts are 10 s to connect and 20 s to read, and output is enabled only when a body
     * exists. A 2xx status reads inputStream, anything else reads errorStream; a null error stream
     * yields an empty array. Network failures propagate as IOException.
     */
    private fun http(method: String, url: String, contentType: String?, body: ByteArray?): Pair<Int, ByteArray> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method; connectTimeout = 10000; readTimeout = 20000
                if (body != null) {
                    doOutput = true
                    if (contentType != null) setRequestProperty("Content-Type", contentType)
                    outputStream.use { it.write(body) }
                }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            return status to (stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally {
            conn.disconnect()
        }
    }
}
