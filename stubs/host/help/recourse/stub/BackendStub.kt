/*
 * Stand-in for the app's own servers (REST API, Oblivious-HTTP relay and gateway, update server),
 * which can't be had here. It serves exactly what BackendClient, RelayClient and UpdateChecker
 * send and read, plus one plain request of its own for a trusted contact's side:
 * `POST /trusted-contacts/accept {inviteToken, publicKeyBase64}` (no auth; 404 for an unknown
 * token). State lives in memory; every answer is computed from what was sent.
 *
 * HTTPS on port 443 of the address "api.service.example" resolves to (-Djdk.net.hosts.file), with
 * the certificate in the PKCS12 keystore named by -Dstub.keystore (default target/stub-tls.p12,
 * password "changeit", alias "stub"). The relay host maps to the same address: a POST to "/" with
 * content type message/ohttp-req is the relay, which runs the inner request against the /anon
 * routes. Register answers 400 unless the e-mail contains '@' and the password has at least 8
 * characters.
 */
package help.recourse.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import help.recourse.app.Bhttp
import help.recourse.app.CryptoScheme
import help.recourse.app.GoogleAuthHelper
import help.recourse.app.Ohttp
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The backend stand-in. [start] runs it once per JVM (a later call returns the running one);
 * [main] runs it on its own.
 *
 * State, readable by tests (hold [lock] while reading it during requests):
 * - [users] by userId, [userTokens] token -> userId, [devices] by deviceId (device token inside),
 * - [contacts] by trustedContactId (status "invited" until accepted with a key, then "active"),
 * - [incidents] by incidentId: keys, envelope hash/delete key, locations, segments by seq, notices,
 *   and the alerted/cancelled/ended/deleted flags,
 * - [feed]: every envelope posted, in order (seq from 1), [invites] by tag, [diagnostics].
 *
 * Robolectric's sandbox loads its own copy of this object: start and read it from Robolectric
 * tests only, or a second copy finds port 443 taken.
 */
object BackendStub {

    class User(val userId: String, val email: String, var passwordHash: String?) {
        var googleSub: String? = null
        var recoveryKeyBase64: String? = null
    }

    class Device(val deviceId: String, val userId: String, val label: String, val token: String) {
        /** The last evidence challenge issued and not yet used. */
        var challenge: ByteArray? = null
        /** The registered evidence key: SPKI encoding, its fingerprint and the check's outcome. */
        var evidenceKey: ByteArray? = null
        var keyFingerprint: String? = null
        var attestationSecurityLevel: String? = null
        var chainValid = false
        var problem = ""
    }

    class Contact(val trustedContactId: String, val userId: String, val email: String, val inviteToken: String) {
        var publicKeyBase64: String? = null
        val status get() = if (publicKeyBase64 == null) "invited" else "active"
    }

    data class KeyDelivery(val holderType: String, val trustedContactId: String?, val wrappedKeyBase64: String)
    data class Location(val nonceBase64: String, val ciphertextBase64: String)
    data class Notice(val trustedContactId: String, val sealedBase64: String)
    data class FeedItem(val seq: Long, val incidentId: String, val sealedBase64: String)

    /** One segment; [evidence] is the statement text decoded from X-Recourse-Evidence. */
    class Segment(
        val seqNo: Int, val nonceBase64: String, val ciphertext: ByteArray,
        val evidence: String?, val evidenceSignature: ByteArray?,
    )

    class Incident(val incidentId: String, val deviceId: String, val recordedStartedAt: Long, val alertDelaySeconds: Int) {
        val keys = mutableListOf<KeyDelivery>()
        var accessTokenHash: String? = null
        var deletePublicKeyBase64: String? = null
        /** Every envelope posted for it, by /envelopes and /cancel. */
        val envelopes = mutableListOf<String>()
        val locations = mutableListOf<Location>()
        val segments = sortedMapOf<Int, Segment>()
        val notices = mutableListOf<Notice>()
        var alerted = false
        var cancelled = false
        var ended = false
        var deleted = false
        val status get() = when { cancelled -> "cancelled"; ended -> "ended"; else -> "active" }

        /** Alerted by /alert, or once the alert delay after the recording's start has passed. */
        fun alertRaised(now: Long) = alerted || now >= recordedStartedAt + alertDelaySeconds * 1000L
    }

    class Invite(val tag: String, val deviceId: String, val expiresAt: Long) {
        var responseBase64: String? = null
        var confirmationBase64: String? = null
    }

    class Diagnostic(val deviceId: String, val payload: String, val receivedAt: Long)

    /** Guards all state below. */
    val lock = Object()
    val users = mutableMapOf<String, User>()
    val userTokens = mutableMapOf<String, String>()
    val devices = mutableMapOf<String, Device>()
    val contacts = mutableMapOf<String, Contact>()
    val incidents = mutableMapOf<String, Incident>()
    val feed = mutableListOf<FeedItem>()
    val invites = mutableMapOf<String, Invite>()
    val diagnostics = mutableListOf<Diagnostic>()

    /** The APK served as the update (null: 404); a later [start] with a file replaces it. */
    @Volatile var apk: File? = null

    /** Where it listens, once started. */
    @Volatile var address: InetSocketAddress? = null
        private set

    private var server: HttpsServer? = null
    private val random = SecureRandom()
    private val gatewayKeyId = random.nextInt(256)
    private val gateway by lazy { CryptoScheme.generateRecipientKeyPair() }

    // --- Running -------------------------------------------------------------------------------

    @Synchronized
    fun start(apk: File? = null): BackendStub {
        if (apk != null) this.apk = apk
        if (server != null) return this
        val host = try {
            InetAddress.getByName("api.service.example")
        } catch (e: UnknownHostException) {
            InetAddress.getLoopbackAddress()
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        FileInputStream(System.getProperty("stub.keystore", "target/stub-tls.p12")).use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(host, 443), 50)
        s.httpsConfigurator = HttpsConfigurator(tls)
        // Cached threads: the feed holds a request open up to its wait.
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "BackendStub").apply { isDaemon = true } }
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        address = InetSocketAddress(host, 443)
        return this
    }

    /** Runs it on its own; `args[0]`, if given, is the APK to serve as the update. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.let(::File))
        println("BackendStub listening on https://${address!!.address.hostAddress}:443")
        Thread.currentThread().join()
    }

    // --- Plumbing ------------------------------------------------------------------------------

    private class Call(
        val method: String, val path: String, val query: Map<String, String>,
        val headers: Map<String, String>, val body: ByteArray,
    ) {
        var groups: List<String> = emptyList()
        fun header(name: String) = headers[name.lowercase()]
        fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8))
    }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Route(val method: String, val path: Regex, val handle: (Call) -> Reply)

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
    private fun json(value: Any, status: Int = 200) = Reply(status, value.toString().toByteArray())
    private fun r(method: String, path: String, handle: (Call) -> Reply) = Route(method, Regex(path), handle)
    private val noContent = Reply(204)

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes() }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val uri = ex.requestURI
            if (ex.requestMethod == "POST" && uri.rawPath == "/" &&
                headers["content-type"].orEmpty().startsWith(Ohttp.REQUEST_TYPE)) relay(body)
            else dispatch(api, Call(ex.requestMethod, uri.rawPath, query(uri.rawQuery), headers, body))
        } catch (e: Exception) {
            Reply(500, "stub: ${e.message}".toByteArray(), "text/plain")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun dispatch(routes: List<Route>, call: Call): Reply {
        val matching = routes.mapNotNull { rt -> rt.path.matchEntire(call.path)?.let { rt to it } }
        val (route, match) = matching.firstOrNull { it.first.method == call.method }
            ?: return if (matching.isEmpty()) Reply(404, "no such route".toByteArray(), "text/plain")
            else Reply(405, "method not allowed".toByteArray(), "text/plain")
        call.groups = match.groupValues.drop(1)
        return try {
            synchronized(lock) { route.handle(call) }
        } catch (e: Fail) {
            Reply(e.status, e.message.orEmpty().toByteArray(), "text/plain")
        } catch (e: JSONException) {
            Reply(400, "bad JSON: ${e.message}".toByteArray(), "text/plain")
        } catch (e: IllegalArgumentException) {
            Reply(400, "bad input: ${e.message}".toByteArray(), "text/plain")
        }
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun id() = UUID.randomUUID().toString()
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun bearer(c: Call) = c.header("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun user(c: Call): User = userTokens[bearer(c)]?.let(users::get) ?: fail(401, "user token required")
    private fun device(c: Call): Device =
        devices.values.firstOrNull { it.token == bearer(c) } ?: fail(401, "device token required")

    /** The incident at path group 0, if it belongs to the calling device and is not deleted. */
    private fun ownIncident(c: Call): Incident {
        val d = device(c)
        return incidents[c.groups[0]]?.takeIf { it.deviceId == d.deviceId && !it.deleted } ?: fail(404, "no such incident")
    }

    private fun ownInvite(c: Call): Invite {
        val d = device(c)
        return invites[c.groups[0]]?.takeIf { it.deviceId == d.deviceId } ?: fail(404, "no such invite")
    }

    /** Appends to the feed and wakes the long-polls. */
    private fun publish(incident: Incident, envelopes: JSONArray?) {
        for (i in 0 until (envelopes?.length() ?: 0)) {
            val sealed = envelopes!!.getString(i)
            incident.envelopes += sealed
            feed += FeedItem(feed.size + 1L, incident.incidentId, sealed)
        }
        lock.notifyAll()
    }

    // --- Direct API ----------------------------------------------------------------------------

    private val api: List<Route> = listOf(
        r("POST", "/auth/register") { c ->
            val o = c.json()
            val email = o.optString("email").trim().lowercase()
            val password = o.optString("password")
            if ('@' !in email || password.length < 8) fail(400, "e-mail needs '@', password 8 characters or more")
            if (users.values.any { it.email == email }) fail(409, "e-mail already registered")
            session(User(id(), email, sha256Hex(password.toByteArray())).also { users[it.userId] = it })
        },
        r("POST", "/auth/login") { c ->
            val o = c.json()
            val email = o.optString("email").trim().lowercase()
            val u = users.values.firstOrNull { it.email == email }
            if (u?.passwordHash == null || u.passwordHash != sha256Hex(o.optString("password").toByteArray())) {
                fail(401, "wrong e-mail or password")
            }
            session(u)
        },
        r("POST", "/auth/google") { c -> google(c.json().getString("idToken")) },
        r("POST", "/devices") { c ->
            val u = user(c)
            val d = Device(id(), u.userId, c.json().optString("label"), token())
            devices[d.deviceId] = d
            json(JSONObject().put("deviceId", d.deviceId).put("token", d.token))
        },
        r("PUT", "/users/me/recovery-key") { c ->
            val u = user(c)
            u.recoveryKeyBase64 = c.json().getString("publicKeyBase64").also { unb64(it) }
            noContent
        },
        r("POST", "/trusted-contacts") { c ->
            val u = user(c)
            val email = c.json().optString("email").trim()
            if ('@' !in email) fail(400, "e-mail needs '@'")
            val ct = Contact(id(), u.userId, email, token())
            contacts[ct.trustedContactId] = ct
            // The invitation mail a contact would get; the contact answers with /trusted-contacts/accept.
            println("mail to $email: invite token ${ct.inviteToken}")
            json(JSONObject().put("trustedContactId", ct.trustedContactId).put("inviteToken", ct.inviteToken), 201)
        },
        r("GET", "/trusted-contacts") { c ->
            val u = user(c)
            json(JSONArray(contacts.values.filter { it.userId == u.userId }.map {
                JSONObject().put("trustedContactId", it.trustedContactId).put("email", it.email).put("status", it.status)
            }))
        },
        r("GET", "/trusted-contacts/public-keys") { c ->
            val d = device(c)
            json(JSONArray(contacts.values.filter { it.userId == d.userId && it.publicKeyBase64 != null }.map {
                JSONObject().put("trustedContactId", it.trustedContactId).put("publicKeyBase64", it.publicKeyBase64)
            }))
        },
        r("POST", "/trusted-contacts/accept") { c ->
            val o = c.json()
            val ct = contacts.values.firstOrNull { it.inviteToken == o.optString("inviteToken") }
                ?: fail(404, "unknown invite token")
            val key = o.getString("publicKeyBase64")
            if (unb64(key).size != 32) fail(400, "the key must be 32 bytes")
            ct.publicKeyBase64 = key
            json(JSONObject().put("trustedContactId", ct.trustedContactId))
        },
        r("POST", "/incidents") { c ->
            val d = device(c)
            val o = c.json()
            val inc = Incident(id(), d.deviceId, o.getLong("recordedStartedAt"), o.getInt("alertDelaySeconds"))
            incidents[inc.incidentId] = inc
            json(JSONObject().put("incidentId", inc.incidentId), 201)
        },
        r("POST", "/incidents/([^/]+)/keys") { c ->
            val inc = ownIncident(c)
            val arr = JSONArray(String(c.body, Charsets.UTF_8))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                inc.keys += KeyDelivery(o.getString("holderType"),
                    o.optString("trustedContactId").ifEmpty { null }, o.getString("wrappedKeyBase64"))
            }
            noContent
        },
        r("POST", "/incidents/([^/]+)/envelopes") { c ->
            val inc = ownIncident(c)
            val o = c.json()
            inc.accessTokenHash = o.getString("accessTokenHash").lowercase()
            inc.deletePublicKeyBase64 = o.getString("deletePublicKeyBase64")
            publish(inc, o.getJSONArray("envelopes"))
            noContent
        },
        r("POST", "/incidents/([^/]+)/alert") { c -> ownIncident(c).alerted = true; noContent },
        r("POST", "/incidents/([^/]+)/locations") { c ->
            val o = c.json()
            ownIncident(c).locations += Location(o.getString("nonceBase64"), o.getString("ciphertextBase64"))
            noContent
        },
        r("PUT", "/incidents/([^/]+)/segments/(\\d+)") { c ->
            val inc = ownIncident(c)
            val seq = c.groups[1].toInt()
            if (seq in inc.segments) fail(409, "segment $seq already stored")
            val nonce = c.header("X-Recourse-Nonce") ?: fail(400, "X-Recourse-Nonce missing")
            inc.segments[seq] = Segment(seq, nonce, c.body,
                c.header("X-Recourse-Evidence")?.let { String(unb64(it), Charsets.UTF_8) },
                c.header("X-Recourse-Evidence-Signature")?.let(::unb64))
            noContent
        },
        r("POST", "/incidents/([^/]+)/cancel") { c ->
            val inc = ownIncident(c)
            if (inc.alertRaised(System.currentTimeMillis())) fail(409, "the alert is already raised")
            val o = c.json()
            val notices = o.optJSONArray("notices") ?: JSONArray()
            for (i in 0 until notices.length()) {
                val n = notices.getJSONObject(i)
                inc.notices += Notice(n.getString("trustedContactId"), n.getString("sealedBase64"))
            }
            publish(inc, o.optJSONArray("envelopes"))
            inc.cancelled = true
            noContent
        },
        r("POST", "/incidents/([^/]+)/end") { c -> ownIncident(c).ended = true; noContent },
        r("GET", "/feed") { c -> feedPage(c.query["after"]?.toLongOrNull() ?: 0, c.query["wait"]?.toIntOrNull() ?: 0) },
        r("GET", "/devices/evidence-challenge") { c ->
            val challenge = ByteArray(32).also(random::nextBytes)
            device(c).challenge = challenge
            json(JSONObject().put("challengeBase64", b64(challenge)))
        },
        r("POST", "/devices/evidence-key") { c -> evidenceKey(device(c), c.json().getJSONArray("chainBase64")) },
        r("POST", "/invites") { c ->
            val d = device(c)
            val o = c.json()
            val tag = o.getString("tag")
            val ttl = o.getInt("ttlSeconds")
            if (tag.isBlank() || ttl <= 0) fail(400, "tag and a positive ttlSeconds needed")
            if (tag in invites) fail(409, "tag in use")
            invites[tag] = Invite(tag, d.deviceId, System.currentTimeMillis() + ttl * 1000L)
            noContent
        },
        r("GET", "/invites/([^/]+)") { c ->
            val inv = ownInvite(c)
            json(JSONObject().apply { inv.responseBase64?.let { put("responseBase64", it) } })
        },
        r("PUT", "/invites/([^/]+)/confirm") { c ->
            ownInvite(c).confirmationBase64 = c.json().getString("sealedBase64")
            noContent
        },
        r("DELETE", "/invites/([^/]+)") { c -> invites.remove(ownInvite(c).tag); noContent },
        r("POST", "/devices/diagnostics") { c ->
            val d = device(c)
            diagnostics += Diagnostic(d.deviceId, c.json().toString(), System.currentTimeMillis())
            println("diagnostics from device ${d.deviceId}: ${c.json().toString(2)}")
            noContent
        },
        r("GET", "/ohttp/keys") { Reply(200, Ohttp.KeyConfig(gatewayKeyId, gateway.publicKey).encode(), Ohttp.KEYS_TYPE) },
        r("GET", "/app/latest.json") { latestJson() },
        r("GET", "/app/latest.apk") {
            val file = apk?.takeIf { it.isFile } ?: fail(404, "no update")
            Reply(200, file.readBytes(), "application/vnd.android.package-archive")
        },
    )

    private fun session(u: User): Reply {
        val t = token()
        userTokens[t] = u.userId
        return json(JSONObject().put("userId", u.userId).put("token", t))
    }

    /** Accepts the sign-in stand-in's unsigned JWT when it is for our client id and unexpired. */
    private fun google(idToken: String): Reply {
        val parts = idToken.split('.')
        if (parts.size < 2) fail(401, "not an ID token")
        // Only the payload segment is decoded; the header and any signature part are never read,
        // so any token whose claims fit passes, signed or not, whereas Google's ID-token
        // verification also checks the signature against Google's published keys.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
        if (claims.optString("iss") !in setOf("https://accounts.google.com", "accounts.google.com") ||
            claims.optString("aud") != GoogleAuthHelper.WEB_CLIENT_ID ||
            claims.optLong("exp") * 1000 <= System.currentTimeMillis()
        ) fail(401, "ID token not accepted")
        val email = claims.optString("email").trim().lowercase()
        if ('@' !in email) fail(401, "ID token has no e-mail")
        val u = users.values.firstOrNull { it.email == email }
            ?: User(id(), email, null).also { users[it.userId] = it }
        u.googleSub = claims.optString("sub")
        return session(u)
    }

    private fun feedPage(after: Long, wait: Int): Reply {
        val deadline = System.currentTimeMillis() + wait.coerceIn(0, 60) * 1000L
        while (feed.size <= after) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        val items = JSONArray(feed.filter { it.seq > after }.map {
            JSONObject().put("seq", it.seq).put("sealedBase64", it.sealedBase64)
        })
        return json(JSONObject().put("items", items).put("head", feed.size.toLong()))
    }

    /**
     * Checks an evidence key's certificate chain (leaf first): each certificate signed by the
     * next, the last self-signed, and the leaf's key attestation carrying the issued challenge.
     */
    private fun evidenceKey(d: Device, chainBase64: JSONArray): Reply {
        val factory = CertificateFactory.getInstance("X.509")
        val chain = (0 until chainBase64.length()).map {
            try {
                factory.generateCertificate(unb64(chainBase64.getString(it)).inputStream()) as X509Certificate
            } catch (e: Exception) {
                fail(400, "certificate $it unreadable")
            }
        }
        if (chain.isEmpty()) fail(400, "empty chain")
        val leaf = chain.first()
        var level = ""
        val problem = chain.indices.firstOrNull { i ->
            !runCatching { chain[i].verify(chain.getOrElse(i + 1) { chain[i] }.publicKey) }.isSuccess
        }?.let { if (it == chain.lastIndex) "last certificate not self-signed" else "certificate $it not signed by the next" } ?: run {
            val ext = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") ?: return@run "no key attestation"
            val description = runCatching {
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(ext).octets) as ASN1Sequence
            }.getOrNull() ?: return@run "key attestation unreadable"
            level = when (ASN1Enumerated.getInstance(description.getObjectAt(1)).value.toInt()) {
                0 -> "Software"; 1 -> "TrustedEnvironment"; 2 -> "StrongBox"; else -> "Unknown"
            }
            val challenge = ASN1OctetString.getInstance(description.getObjectAt(4)).octets
            when {
                d.challenge == null -> "no challenge issued"
                !challenge.contentEquals(d.challenge) -> "challenge mismatch"
                else -> ""
            }
        }
        d.challenge = null
        d.evidenceKey = leaf.publicKey.encoded
        d.keyFingerprint = sha256Hex(leaf.publicKey.encoded)
        d.attestationSecurityLevel = level
        d.chainValid = problem.isEmpty()
        d.problem = problem
        return json(JSONObject().put("keyFingerprint", d.keyFingerprint).put("chainValid", d.chainValid)
            .put("attestationSecurityLevel", level).put("problem", problem))
    }

    private fun latestJson(): Reply {
        val file = apk?.takeIf { it.isFile } ?: fail(404, "no update")
        val badging = runCatching {
            val p = ProcessBuilder("aapt", "dump", "badging", file.path).redirectErrorStream(true).start()
            p.inputStream.bufferedReader().readText().also { p.waitFor() }
        }.getOrDefault("")
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)?.groupValues?.get(1)
            ?: fail(500, "$name of the APK unknown")
        return json(JSONObject().put("versionCode", field("versionCode").toInt())
            .put("versionName", field("versionName")).put("sha256", sha256Hex(file.readBytes())))
    }

    // --- Relay and gateway ---------------------------------------------------------------------

    private fun relay(body: ByteArray): Reply {
        val request = try {
            Ohttp.openRequest(CryptoScheme.x25519, gatewayKeyId, gateway.secretKey, gateway.publicKey, body)
        } catch (e: Exception) {
            return Reply(400, "ohttp: request not opened".toByteArray(), "text/plain")
        }
        val inner = try {
            Bhttp.decodeRequest(request.request)
        } catch (e: Exception) {
            return Reply(400, "bhttp: request unreadable".toByteArray(), "text/plain")
        }
        val headers = inner.headers.associate { it.first.lowercase() to it.second }
        val reply = dispatch(anon, Call(inner.method, inner.path.substringBefore('?'),
            query(inner.path.substringAfter('?', "")), headers, inner.body))
        val response = Bhttp.encodeResponse(Bhttp.Response(reply.status, listOf("content-type" to reply.type), reply.body))
        return Reply(200, request.sealResponse(response), Ohttp.RESPONSE_TYPE)
    }

    /** The incident at path group 0 when x-recourse-access hashes to its accessTokenHash. */
    private fun witnessed(c: Call): Incident {
        val inc = incidents[c.groups[0]]?.takeIf { !it.deleted && it.accessTokenHash != null } ?: fail(404, "no such incident")
        val proof = runCatching { unb64(c.header("x-recourse-access")!!) }.getOrNull() ?: fail(404, "no such incident")
        if (sha256Hex(proof) != inc.accessTokenHash) fail(404, "no such incident")
        return inc
    }

    private val anon: List<Route> = listOf(
        r("POST", "/anon/invites/([^/]+)/response") { c ->
            val inv = invites[c.groups[0]] ?: fail(404, "unknown invite")
            if (System.currentTimeMillis() > inv.expiresAt) fail(410, "invite expired")
            inv.responseBase64 = c.json().getString("sealedBase64")
            Reply(201)
        },
        r("GET", "/anon/invites/([^/]+)/confirm") { c ->
            val sealed = invites[c.groups[0]]?.confirmationBase64 ?: fail(404, "not confirmed")
            json(JSONObject().put("sealedBase64", sealed))
        },
        r("GET", "/anon/incidents/([^/]+)") { c ->
            val inc = witnessed(c)
            json(JSONObject().put("status", inc.status).put("segments", JSONArray(inc.segments.values.map {
                JSONObject().put("seqNo", it.seqNo).put("nonceBase64", it.nonceBase64)
            })))
        },
        r("GET", "/anon/incidents/([^/]+)/segments/(\\d+)") { c ->
            val seg = witnessed(c).segments[c.groups[1].toInt()] ?: fail(404, "no such segment")
            Reply(200, seg.ciphertext, "application/octet-stream")
        },
        r("GET", "/anon/incidents/([^/]+)/locations") { c ->
            json(JSONArray(witnessed(c).locations.map {
                JSONObject().put("nonceBase64", it.nonceBase64).put("ciphertextBase64", it.ciphertextBase64)
            }))
        },
        r("POST", "/anon/incidents/([^/]+)/delete") { c ->
            val inc = witnessed(c)
            val o = c.json()
            val timestamp = o.getLong("timestamp")
            if (abs(System.currentTimeMillis() - timestamp) > 5 * 60_000) fail(403, "timestamp too far from now")
            val text = "recourse-delete-v1\n${inc.incidentId}\n$timestamp".toByteArray(Charsets.UTF_8)
            if (!verifyEd25519(unb64(inc.deletePublicKeyBase64 ?: ""), text, unb64(o.getString("signatureBase64")))) {
                fail(403, "bad signature")
            }
            inc.deleted = true
            noContent
        },
    )

    /** Ed25519 check with the JDK: the raw 32-byte key behind its fixed X.509 prefix. */
    private fun verifyEd25519(rawKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(prefix + rawKey))
        Signature.getInstance("Ed25519").run { initVerify(key); update(message); verify(signature) }
    }.getOrDefault(false)
}
