/*
 * Wraps each backend REST call as a blocking method that builds a JSON or raw body, sends it
 * through the private request helper, and parses fields from the JSON reply. Most POST calls that
 * need a reply go through postJson, which sits on top of request and turns an empty reply into an
 * empty object. request opens one HttpURLConnection per call, sets the bearer token, headers and
 * timeouts, writes the body, throws ApiException on any non-2xx status, and always disconnects.
 * The object keeps no state between calls. Account calls take a userToken and incident calls take
 * a deviceToken, and registerDevice turns the former into a new token.
 */
package help.recourse.app

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the Recourse backend REST API, built on HttpURLConnection.
 */
object BackendClient {

    /**
     * All three auth methods fill both fields with getString, so a reply missing either key throws
     * JSONException instead of yielding a partial result.
     */
    data class AuthResult(val userId: String, val token: String)

    /** Registers a brand-new account and returns its user id and token. */
    fun register(baseUrl: String, email: String, password: String): AuthResult {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        /**
         * A 2xx reply with an empty body becomes an empty JSONObject in postJson, so the getString
         * calls below fail with JSONException rather than a parse error on empty text.
         */
        val resp = postJson(baseUrl, "/auth/register", token = null, body = body)
        return AuthResult(resp.getString("userId"), resp.getString("token"))
    }

    fun login(baseUrl: String, email: String, password: String): AuthResult {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val resp = postJson(baseUrl, "/auth/login", token = null, body = body)
        return AuthResult(resp.getString("userId"), resp.getString("token"))
    }

    /** Exchanges a Google ID token for a Recourse user id and token. */
    fun loginWithGoogle(baseUrl: String, idToken: String): AuthResult {
        // put returns the same JSONObject, which allows the one-line chained construction.
        val body = JSONObject().put("idToken", idToken)
        val resp = postJson(baseUrl, "/auth/google", token = null, body = body)
        return AuthResult(resp.getString("userId"), resp.getString("token"))
    }

    data class DeviceResult(val deviceId: String, val token: String)

    /**
     * The user token goes out as a bearer header; the returned token is a separate credential from
     * the one passed in.
     */
    fun registerDevice(baseUrl: String, userToken: String, label: String): DeviceResult {
        val body = JSONObject().put("label", label)
        val resp = postJson(baseUrl, "/devices", token = userToken, body = body)
        return DeviceResult(resp.getString("deviceId"), resp.getString("token"))
    }

    /** Publishes (or replaces) the account's recovery-key public half on the backend. */
    fun setRecoveryKey(baseUrl: String, userToken: String, publicKeyBase64: String) {
        val body = JSONObject().put("publicKeyBase64", publicKeyBase64)
        // The reply body is read but ignored; returning normally only means the status was 2xx.
        request(baseUrl, "PUT", "/users/me/recovery-key", userToken, body)
    }

    data class InviteResult(val trustedContactId: String, val inviteToken: String)

    fun inviteContact(baseUrl: String, userToken: String, email: String): InviteResult {
        val body = JSONObject().put("email", email)
        val resp = postJson(baseUrl, "/trusted-contacts", token = userToken, body = body)
        return InviteResult(resp.getString("trustedContactId"), resp.getString("inviteToken"))
    }

    /** Counts the trusted contacts whose status is "active". */
    fun countActiveContacts(baseUrl: String, userToken: String): Int {
        // Non-2xx statuses already threw inside request, so the status code is discarded and the
        // body must be a top-level JSON array.
        val (_, bytes) = request(baseUrl, "GET", "/trusted-contacts", userToken)
        val arr = JSONArray(String(bytes))
        var n = 0
        for (i in 0 until arr.length()) {
            // optString gives "" for a missing status, so such entries are not counted; the match
            // is case-sensitive.
            if (arr.getJSONObject(i).optString("status") == "active") n++
        }
        return n
    }

    data class PublicKeyEntry(val trustedContactId: String, val publicKeyBase64: String)

    /** Fetches the public keys of the trusted contacts. */
    fun getContactPublicKeys(baseUrl: String, token: String): List<PublicKeyEntry> {
        val (_, bytes) = request(baseUrl, "GET", "/trusted-contacts/public-keys", token)
        val arr = JSONArray(String(bytes))
        val list = mutableListOf<PublicKeyEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // getString throws on any entry lacking either field, so one malformed entry fails the
            // whole call instead of being skipped.
            list.add(PublicKeyEntry(o.getString("trustedContactId"), o.getString("publicKeyBase64")))
        }
        return list
    }

    fun createIncident(baseUrl: String, deviceToken: String, recordedStartedAtMs: Long, alertDelaySeconds: Int): String {
        // The start time is sent as the given number with no unit conversion, and
        // alertDelaySeconds is sent unchanged.
        val body = JSONObject().put("recordedStartedAt", recordedStartedAtMs).put("alertDelaySeconds", alertDelaySeconds)
        val resp = postJson(baseUrl, "/incidents", token = deviceToken, body = body)
        return resp.getString("incidentId")
    }

    fun uploadLocation(baseUrl: String, deviceToken: String, incidentId: String, nonceBase64: String, ciphertextBase64: String) {
        val body = JSONObject().put("nonceBase64", nonceBase64).put("ciphertextBase64", ciphertextBase64)
        request(baseUrl, "POST", "/incidents/$incidentId/locations", deviceToken, body)
    }

    fun raiseAlert(baseUrl: String, deviceToken: String, incidentId: String) {
        // No body is passed, so request neither sets doOutput nor a Content-Type.
        request(baseUrl, "POST", "/incidents/$incidentId/alert", deviceToken)
    }

    /**
     * Cancels an incident, sending one sealed notice per trusted contact (pairs of contact id and
     * sealed Base64 blob) along with any envelopes.
     */
    fun cancelIncident(
        baseUrl: String,
        deviceToken: String,
        incidentId: String,
        notices: List<Pair<String, String>>,
        envelopes: List<String> = emptyList(),
    ) {
        // Notices keep the order of the input list; an empty list still sends an empty "notices"
        // array.
        val arr = JSONArray()
        for ((contactId, sealedBase64) in notices) {
            arr.put(JSONObject().put("trustedContactId", contactId).put("sealedBase64", sealedBase64))
        }
        val body = JSONObject()
            .put("notices", arr)
            .put("envelopes", JSONArray(envelopes))
        request(baseUrl, "POST", "/incidents/$incidentId/cancel", deviceToken, body)
    }

    /** Uploads the envelopes together with the access-token hash and the public key that can
     *  later delete them. */
    fun uploadEnvelopes(
        baseUrl: String,
        deviceToken: String,
        incidentId: String,
        accessTokenHash: String,
        deletePublicKeyBase64: String,
        envelopes: List<String>,
    ) {
        val body = JSONObject()
            .put("accessTokenHash", accessTokenHash)
            .put("deletePublicKeyBase64", deletePublicKeyBase64)
            .put("envelopes", JSONArray(envelopes))
        request(baseUrl, "POST", "/incidents/$incidentId/envelopes", deviceToken, body)
    }

    /**
     * Long-polls the feed: the request may stay open for up to [waitSeconds], so the read
     * timeout is extended accordingly.
     */
    class FeedPage(val items: List<Pair<Long, String>>, val head: Long)

    /**
     * Worked example: waitSeconds = 30 gives a read timeout of (30 + 20) * 1000 = 50,000 ms; the
     * default 0 gives 20,000 ms, the same as request's default. No token is sent, so the call
     * carries no Authorization header.
     */
    fun getFeed(baseUrl: String, after: Long, waitSeconds: Int = 0): FeedPage {
        val (_, bytes) = request(
            baseUrl, "GET", "/feed?after=$after&wait=$waitSeconds", token = null,
            readTimeoutMs = (waitSeconds + 20) * 1000,
        )
        val obj = JSONObject(String(bytes))
        val arr = obj.getJSONArray("items")
        val items = mutableListOf<Pair<Long, String>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // getLong and getString throw if an item lacks seq or sealedBase64, failing the whole
            // page.
            items.add(o.getLong("seq") to o.getString("sealedBase64"))
        }
        return FeedPage(items, obj.getLong("head"))
    }

    /**
     * holderType is passed through as a free string; a null trustedContactId leaves the key out of
     * the JSON entirely rather than sending JSON null.
     */
    data class KeyUpload(val holderType: String, val trustedContactId: String?, val wrappedKeyBase64: String)

    fun uploadIncidentKeys(baseUrl: String, deviceToken: String, incidentId: String, uploads: List<KeyUpload>) {
        val arr = JSONArray()
        for (u in uploads) {
            val o = JSONObject().apply {
                put("holderType", u.holderType)
                if (u.trustedContactId != null) put("trustedContactId", u.trustedContactId)
                put("wrappedKeyBase64", u.wrappedKeyBase64)
            }
            arr.put(o)
        }
        /**
         * The named jsonArrayBody argument is needed because the fifth positional parameter of
         * request is jsonBody, which takes a JSONObject.
         */
        request(baseUrl, "POST", "/incidents/$incidentId/keys", deviceToken, jsonArrayBody = arr)
    }

    /** Uploads a single encrypted segment. [nonceBase64] is sent as a header; [ciphertext] is
     *  the body.
     *
     *  When [evidence] is given, its statement and signature are attached as extra headers. */
    fun uploadSegment(
        baseUrl: String,
        deviceToken: String,
        incidentId: String,
        seqNo: Int,
        nonceBase64: String,
        ciphertext: ByteArray,
        evidence: EvidenceSigner.SignedStatement? = null,
    ) {
        // The map is mutable so the evidence headers can be added; Content-Type is set here
        // because request sets one only for JSON bodies.
        val extra = mutableMapOf(
            "X-Recourse-Nonce" to nonceBase64,
            "Content-Type" to "application/octet-stream",
        )
        if (evidence != null) {
            // The statement text travels Base64-encoded in its header. NO_WRAP keeps the Base64 on
            // one line. Line breaks would corrupt an HTTP header value.
            extra["X-Recourse-Evidence"] = Base64.encodeToString(
                evidence.statement.toByteArray(Charsets.UTF_8), Base64.NO_WRAP
            )
            // The signature bytes are Base64-encoded with NO_WRAP for the same single-line header
            // reason as the statement.
            extra["X-Recourse-Evidence-Signature"] =
                Base64.encodeToString(evidence.signature, Base64.NO_WRAP)
        }
        // rawBody takes precedence over any JSON body in request, so the ciphertext is sent as-is
        // with the headers above.
        request(
            baseUrl, "PUT", "/incidents/$incidentId/segments/$seqNo", deviceToken,
            rawBody = ciphertext, extraHeaders = extra,
        )
    }

    /** Fetches the backend's attestation challenge, returned as raw bytes. */
    fun getEvidenceChallenge(baseUrl: String, deviceToken: String): ByteArray {
        // Android's Base64.decode throws IllegalArgumentException if challengeBase64 is not valid
        // Base64; a missing key throws JSONException.
        val (_, bytes) = request(baseUrl, "GET", "/devices/evidence-challenge", deviceToken)
        val o = JSONObject(String(bytes))
        return Base64.decode(o.getString("challengeBase64"), Base64.NO_WRAP)
    }

    /**
     * Only keyFingerprint is required in the reply; the other three fall back to false or "" when
     * absent.
     */
    data class EvidenceKeyRegistration(
        val keyFingerprint: String,
        val chainValid: Boolean,
        val securityLevel: String,
        val problem: String,
    )

    /** Registers the evidence key by sending its certificate chain. */
    fun registerEvidenceKey(
        baseUrl: String,
        deviceToken: String,
        chainBase64: List<String>,
    ): EvidenceKeyRegistration {
        val body = JSONObject()
        val arr = JSONArray()
        /**
         * Certificates are sent in the same order as the list.
         */
        for (c in chainBase64) arr.put(c)
        body.put("chainBase64", arr)
        val o = postJson(baseUrl, "/devices/evidence-key", deviceToken, body)
        return EvidenceKeyRegistration(
            keyFingerprint = o.getString("keyFingerprint"),
            chainValid = o.optBoolean("chainValid"),
            securityLevel = o.optString("attestationSecurityLevel"),
            problem = o.optString("problem"),
        )
    }

    /**
     * The JSONObject is the fifth positional argument, so it binds to jsonBody; the reply body is
     * ignored.
     */
    fun createInvite(baseUrl: String, token: String, tag: String, ttlSeconds: Int) {
        request(
            baseUrl, "POST", "/invites", token,
            JSONObject().put("tag", tag).put("ttlSeconds", ttlSeconds),
        )
    }

    /** Returns the relayed response blob, or null while none is available. */
    fun getInviteResponse(baseUrl: String, token: String, tag: String): String? {
        val (_, bytes) = request(baseUrl, "GET", "/invites/$tag", token)
        val o = JSONObject(String(bytes))
        // optString never returns null, so isNullOrBlank below maps a missing key, "" or
        // whitespace to null.
        val resp = o.optString("responseBase64")
        return if (resp.isNullOrBlank()) null else resp
    }

    fun confirmInvite(baseUrl: String, token: String, tag: String, sealedBase64: String) {
        request(
            baseUrl, "PUT", "/invites/$tag/confirm", token,
            JSONObject().put("sealedBase64", sealedBase64),
        )
    }

    fun deleteInvite(baseUrl: String, token: String, tag: String) {
        // DELETE carries no body; success is signalled only by not throwing.
        request(baseUrl, "DELETE", "/invites/$tag", token)
    }

    /** Marks an incident as ended. */
    fun endIncident(baseUrl: String, deviceToken: String, incidentId: String) {
        request(baseUrl, "POST", "/incidents/$incidentId/end", deviceToken)
    }

    /** Files a diagnostic report, authenticated with the device's own token. */
    fun reportDiagnostics(baseUrl: String, deviceToken: String, payload: JSONObject) {
        request(baseUrl, "POST", "/devices/diagnostics", deviceToken, payload)
    }

    /**
     * Callers rely on a non-empty body being a JSON object; any other text throws JSONException
     * from the constructor.
     */
    private fun postJson(baseUrl: String, path: String, token: String?, body: JSONObject): JSONObject {
        val (_, resp) = request(baseUrl, "POST", path, token, body)
        return if (resp.isEmpty()) JSONObject() else JSONObject(String(resp))
    }

    private fun request(
        baseUrl: String,
        method: String,
        path: String,
        token: String?,
        jsonBody: JSONObject? = null,
        jsonArrayBody: JSONArray? = null,
        rawBody: ByteArray? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        readTimeoutMs: Int = 20_000,
    ): Pair<Int, ByteArray> {
        // trimEnd strips every trailing slash, so a base of "host/api//" joined with "/invites"
        // gives "host/api/invites" with a single slash, given paths start with '/'.
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // The 10 s connect timeout is fixed, while only the read timeout follows
                // readTimeoutMs.
                connectTimeout = 10_000
                readTimeout = readTimeoutMs
                // A null token sends no Authorization header at all.
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // Extra headers are applied after Authorization, and setRequestProperty replaces
                // an existing value, so a caller-supplied Authorization key would override the
                // bearer token.
                extraHeaders.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            // Only the first non-null of rawBody, jsonBody and jsonArrayBody is sent; Content-Type
            // is set inside the let blocks, so it is added only when a JSON body is actually
            // chosen.
            val bytes = rawBody
                ?: jsonBody?.let { conn.setRequestProperty("Content-Type", "application/json"); it.toString().toByteArray(Charsets.UTF_8) }
                ?: jsonArrayBody?.let { conn.setRequestProperty("Content-Type", "application/json"); it.toString().toByteArray(Charsets.UTF_8) }
            if (bytes != null) {
                conn.doOutput = true
                // Content-Length is set from the encoded byte count, not the string length, so
                // multi-byte UTF-8 characters are counted correctly.
                conn.setRequestProperty("Content-Length", bytes.size.toString())
                conn.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode completes the exchange and blocks until the status line arrives
            // or the read timeout expires.
            val code = conn.responseCode
            // On error statuses the body comes from errorStream, which can be null; the elvis
            // below then yields an empty array.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) {
                // The exception message is the server's error body, or "HTTP 404" style text when
                // that body is blank.
                throw ApiException(code, String(body).ifBlank { "HTTP $code" })
            }
            return code to body
        } finally {
            // disconnect runs on success, on ApiException, and on any I/O or timeout exception.
            conn.disconnect()
        }
    }

    /**
     * code carries the HTTP status, so callers can branch on it without parsing the message.
     */
    class ApiException(val code: Int, message: String) : Exception(message)
}
