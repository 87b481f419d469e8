/*
 * Stores the user's name, witness list, ward list and pending invites in the Vault JSON root, and
 * runs a two-sided invite handshake. On the owner side, createInvite stores a secret with an
 * expiry and returns an encoded invite. On the witness side, accept seals the secret and its own
 * public key to the owner's key, then either posts the result to the relay (MODE_LINK) or returns
 * it as a response QR (MODE_QR). The owner opens responses with checkInvites or requestFromQr by
 * matching stored secrets. confirm then saves the witness and, for link invites, sends a sealed
 * approval that checkConfirmations later uses to mark the ward confirmed.
 */
package help.recourse.app

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 증인(witnesses)과 ward 목록, 그리고 둘을 잇는 초대 과정을 관리한다.
 */
object Witnesses {

    /**
     * Built by people(); a stored entry without a confirmed field reads as true, so witness
     * entries, which putPerson never marks, always come out confirmed.
     */
    class Person(
        val name: String,
        val publicKey: ByteArray,
        val addedAt: Long,
        /** ward 항목이 상대의 승인으로 확인되었는가. 값이 없으면 확인된 것으로 본다 */
        val confirmed: Boolean,
    )

    /**
     * secret is the raw bytes decoded from the stored base64, and expiresAt is epoch milliseconds.
     */
    class PendingInvite(
        val secret: ByteArray,
        val mode: Int,
        val expiresAt: Long,
    )

    /**
     * Only openResponse builds one, and only after the secret matched; name is cut to 64
     * characters and publicKey is exactly 32 bytes.
     */
    class Request(
        val secret: ByteArray,
        val mode: Int,
        val name: String,
        val publicKey: ByteArray,
        /** 양쪽이 서로 맞춰 보는 짧은 확인 코드 */
        val sas: String,
    )

    /**
     * responseQr is non-null only for MODE_QR invites.
     */
    class Accepted(val ownerName: String, val sas: String, val responseQr: String?)

    /** 24시간 */
    private const val LINK_TTL_MS = 86_400_000L

    /**
     * Standard base64 without line breaks is used for every value kept in the Vault and for sealed
     * payloads sent to the backend or relay.
     */
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun unb64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
    /**
     * URL-safe and unpadded, so the sealed bytes can sit inside QR text; requestFromQr reads them
     * back with the URL decoder.
     */
    private fun urlB64(bytes: ByteArray): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)


    /**
     * optString yields an empty string when no name has been set.
     */
    fun myName(context: Context): String =
        Vault.read(context).optString("name")

    fun setMyName(context: Context, name: String) {
        Vault.update(context) { it.put("name", name.trim()) }
    }

    fun witnesses(context: Context): List<Person> =
        people(Vault.read(context).optJSONArray("witnesses"))

    fun wards(context: Context): List<Person> =
        people(Vault.read(context).optJSONArray("wards"))

    /**
     * Reading also writes, because expired invites are pruned from the Vault. An invite whose
     * expiresAt equals now fails the strict greater-than test and is dropped.
     */
    fun pendingInvites(context: Context): List<PendingInvite> =
        Vault.update(context) { root ->
            val now = System.currentTimeMillis()
            val all = root.optJSONArray("invites") ?: JSONArray()
            val alive = JSONArray().also { kept ->
                for (i in 0 until all.length()) {
                    val item = all.getJSONObject(i)
                    if (item.getLong("expiresAt") > now) kept.put(item)
                }
            }
            root.put("invites", alive)
            (0 until alive.length()).map {
                val item = alive.getJSONObject(it)
                PendingInvite(unb64(item.getString("secret")), item.getInt("mode"), item.getLong("expiresAt"))
            }
        }

    /**
     * A null array gives an empty list.
     */
    private fun people(array: JSONArray?): List<Person> {
        val n = array?.length() ?: 0
        return (0 until n).map {
            val item = array!!.getJSONObject(it)
            Person(
                item.getString("name"),
                unb64(item.getString("pk")),
                item.getLong("addedAt"),
                item.optBoolean("confirmed", true),
            )
        }
    }

    /** 같은 공개키의 기존 항목은 새 항목으로 대체된다 */
    private fun putPerson(
        root: JSONObject,
        key: String,
        name: String,
        publicKey: ByteArray,
        mutate: (JSONObject) -> Unit = {},
    ) {
        // A missing list is treated as empty, so the first add creates it.
        val list = root.optJSONArray(key) ?: JSONArray()
        val fresh = JSONArray()
        val target = b64(publicKey)
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            // Every entry with the same key is dropped, so re-adding moves the person to the end
            // with a new addedAt and loses old fields such as tag.
            if (item.getString("pk") != target) fresh.put(item)
        }
        // mutate runs after the base fields are set, so it can add fields such as confirmed and
        // tag.
        fresh.put(JSONObject().put("name", name).put("pk", target).put("addedAt", System.currentTimeMillis())
            .also(mutate))
        root.put(key, fresh)
    }

    private fun removePerson(context: Context, key: String, publicKey: ByteArray) {
        Vault.update(context) { root ->
            val list = root.optJSONArray(key) ?: return@update
            val fresh = JSONArray()
            val target = b64(publicKey)
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                if (item.getString("pk") != target) fresh.put(item)
            }
            root.put(key, fresh)
        }
    }

    /** 증인 목록에서 지운다 */
    fun removeWitness(context: Context, publicKey: ByteArray) =
        removePerson(context, "witnesses", publicKey)

    /** ward 목록에서 지운다 */
    fun removeWard(context: Context, publicKey: ByteArray) =
        removePerson(context, "wards", publicKey)

    private fun removeInvite(root: JSONObject, secret: ByteArray) {
        // Removes every entry whose secret matches.
        val list = root.optJSONArray("invites") ?: return
        val fresh = JSONArray()
        val target = b64(secret)
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            if (item.getString("secret") != target) fresh.put(item)
        }
        root.put("invites", fresh)
    }

    // 의뢰인 쪽

    fun createInvite(context: Context, mode: Int): String {
        val ownKey = Vault.identity(context)
        val secret = InviteProtocol.newSecret()
        // Link invites live 24 hours and other modes live one hour (3,600,000 ms).
        val ttl = if (mode == InviteProtocol.MODE_LINK) LINK_TTL_MS else 3_600_000L

        // 링크 자격증명은 먼저 발급한다. 백엔드가 도달 불가면 여기서 실패하고
        // 아래 Vault 작성에 이르지 않아 반쯤 깔린 초대가 남지 않는다
        if (mode == InviteProtocol.MODE_LINK) {
            val prefs = Prefs(context)
            // The TTL is sent in seconds; for a link invite this is 86,400.
            BackendClient.createInvite(prefs.backendUrl, prefs.deviceToken, InviteProtocol.tag(secret), (ttl / 1000).toInt())
        }
        Vault.update(context) { root ->
            val list = root.optJSONArray("invites") ?: JSONArray().also { root.put("invites", it) }
            list.put(JSONObject().put("secret", b64(secret)).put("mode", mode)
                .put("expiresAt", System.currentTimeMillis() + ttl))
        }
        // The encoded invite carries the mode, the secret, the owner's public key and the owner's
        // name.
        return InviteProtocol.encode(InviteProtocol.Invite(mode, secret, ownKey.publicKey, myName(context)))
    }

    fun revokeInvite(context: Context, invite: PendingInvite) {
        // Local removal comes first. The backend delete for link invites is best-effort and its
        // failures are swallowed, so revoking still works offline.
        Vault.update(context) { removeInvite(it, invite.secret) }
        if (invite.mode == InviteProtocol.MODE_LINK) {
            val prefs = Prefs(context)
            runCatching {
                BackendClient.deleteInvite(prefs.backendUrl, prefs.deviceToken, InviteProtocol.tag(invite.secret))
            }
        }
    }

    /** MODE 0 초대에 들어온 응답을 백엔드에서 가져와 신청으로 연다 */
    fun checkInvites(context: Context): List<Request> {
        val prefs = Prefs(context)
        if (prefs.deviceToken.isBlank()) return emptyList() // 장치 토큰이 없으면 확인하지 않는다

        // pendingInvites prunes expired invites first, and only link invites are polled. A failed
        // fetch, a null response or a response that cannot be opened is skipped, and the invite
        // stays pending until confirm or reject removes it.
        return pendingInvites(context).filter { it.mode == InviteProtocol.MODE_LINK }.mapNotNull { invite ->
            val sealed = runCatching {
                BackendClient.getInviteResponse(prefs.backendUrl, prefs.deviceToken, InviteProtocol.tag(invite.secret))
            }.getOrNull() ?: return@mapNotNull null
            openResponse(context, invite, unb64(sealed))
        }
    }

    /** MODE 1의 응답 QR을 스캔한다 */
    fun requestFromQr(context: Context, scanned: String): Request? {
        if (!scanned.startsWith(InviteProtocol.RESPONSE_SCHEME)) return null
        val sealed = runCatching {
            java.util.Base64.getUrlDecoder().decode(scanned.removePrefix(InviteProtocol.RESPONSE_SCHEME))
        }.getOrNull() ?: return null
        // Decryption always uses the identity key, so the secret check inside openResponse decides
        // which pending invite of any mode the QR belongs to; the first match wins.
        return pendingInvites(context).firstNotNullOfOrNull { openResponse(context, it, sealed) }
    }

    /** 응답이 이 초대의 비밀을 담고 있을 때만 신청을 돌려준다 */
    private fun openResponse(context: Context, invite: PendingInvite, sealed: ByteArray): Request? = runCatching {
        // Any exception, such as failed decryption or a missing field, turns into null through
        // runCatching.
        val ownKey = Vault.identity(context)
        val plain = CryptoScheme.unwrapIncidentKey(sealed, ownKey.publicKey, ownKey.secretKey)
        val json = JSONObject(String(plain, Charsets.UTF_8))
        // The return leaves openResponse itself. The version must be 1 and the secret must match
        // byte for byte.
        if (json.getInt("v") != 1 || !unb64(json.getString("s")).contentEquals(invite.secret)) return null
        val publicKey = unb64(json.getString("pk"))
        if (publicKey.size != 32) return null
        // accept computes the code with the same argument order (secret, owner key, witness key),
        // so both screens show the same code when the keys match.
        Request(invite.secret, invite.mode, json.getString("name").take(64), publicKey,
            InviteProtocol.sas(invite.secret, ownKey.publicKey, publicKey))
    }.getOrNull()

    /** 신청자를 증인으로 저장하고, MODE 0 이면 승인 응답을 보낸다 */
    fun confirm(context: Context, request: Request) {
        // Saving the witness and removing the invite happen in one update, so the invite cannot be
        // answered twice.
        Vault.update(context) {
            putPerson(it, "witnesses", request.name, request.publicKey)
            removeInvite(it, request.secret)
        }
        if (request.mode == InviteProtocol.MODE_LINK) {
            val prefs = Prefs(context)
            val ok = JSONObject().put("v", 1).put("ok", true).put("name", myName(context))
                .toString().toByteArray(Charsets.UTF_8)
            // Sealed to the witness's key, so only that witness can open it in checkConfirmations.
            val sealed = CryptoScheme.wrapIncidentKey(ok, request.publicKey)
            // Send failures are swallowed; the witness is already stored here, while the other
            // device keeps its ward unconfirmed.
            runCatching {
                BackendClient.confirmInvite(prefs.backendUrl, prefs.deviceToken, InviteProtocol.tag(request.secret), b64(sealed))
            }
        }
    }

    /**
     * expiresAt is unused by revokeInvite, so 0 only fills the field.
     */
    fun reject(context: Context, request: Request) =
        revokeInvite(context, PendingInvite(request.secret, request.mode, 0))

    // 증인 쪽

    class InviteGone : Exception()

    /**
     * 초대를 받아들여 의뢰인을 ward로 저장한다. MODE 0 이면 응답을 중계 서버에 보내고,
     * MODE 1 이면 의뢰인이 스캔할 응답 QR을 돌려준다.
     */
    @Throws(InviteGone::class)
    fun accept(context: Context, invite: InviteProtocol.Invite): Accepted {
        val ownKey = Vault.identity(context)
        // These fields are exactly what openResponse reads back: v, s, pk and name.
        val payload = JSONObject().put("v", 1).put("s", b64(invite.secret))
            .put("pk", b64(ownKey.publicKey)).put("name", myName(context))
        val sealed = CryptoScheme.wrapIncidentKey(payload.toString().toByteArray(Charsets.UTF_8), invite.ownerPublicKey)
        val sas = InviteProtocol.sas(invite.secret, invite.ownerPublicKey, ownKey.publicKey)
        // This is the same tag the owner's backend calls use, so relay paths for one invite line
        // up on both sides.
        val tag = InviteProtocol.tag(invite.secret)

        if (invite.mode == InviteProtocol.MODE_LINK) {
            // The request is not wrapped in runCatching, so its exceptions reach the caller.
            val response = RelayClient.request("POST", "/anon/invites/$tag/response", JSONObject().put("sealedBase64", b64(sealed)))
            // Thrown before any Vault write, so no ward is saved for an invite the relay rejected.
            if (response.status != 201) throw InviteGone()
        }

        Vault.update(context) { root ->
            putPerson(root, "wards", invite.ownerName, invite.ownerPublicKey) {
                // MODE 1 은 곧바로 확인된 것으로 저장하고, MODE 0 은 태그를 남겨 나중에 승인을 확인한다
                it.put("confirmed", invite.mode == InviteProtocol.MODE_QR)
                if (invite.mode == InviteProtocol.MODE_LINK) it.put("tag", tag)
            }
        }
        // requestFromQr strips this scheme and URL-decodes the rest.
        val responseQr = if (invite.mode == InviteProtocol.MODE_QR)
            InviteProtocol.RESPONSE_SCHEME + urlB64(sealed)
        else null
        return Accepted(invite.ownerName, sas, responseQr)
    }

    /**
     * 아직 확인되지 않은 ward 항목의 승인을 중계 서버에서 확인한다.
     * 하나라도 새로 확인되면 true 를 돌려준다.
     */
    @Throws(JSONException::class)
    fun checkConfirmations(context: Context): Boolean {
        val wards = Vault.read(context).optJSONArray("wards") ?: return false
        val all = (0 until wards.length()).map { wards.getJSONObject(it) }
        // Pending means confirmed is explicitly false and a tag is present, so entries that were
        // never marked are skipped.
        val pending = all.filter { !it.optBoolean("confirmed", true) && it.has("tag") }
            .map { it.getString("pk") to it.getString("tag") }

        val ownKey = Vault.identity(context)
        var confirmed = false
        for ((owner, tag) in pending) {
            // A network failure or a non-200 status skips this ward, and it is retried on the next
            // call.
            val response = runCatching { RelayClient.request("GET", "/anon/invites/$tag/confirm") }.getOrNull() ?: continue
            if (response.status != 200) continue
            val ok = runCatching {
                val sealed = unb64(response.json().getString("sealedBase64"))
                val plain = CryptoScheme.unwrapIncidentKey(sealed, ownKey.publicKey, ownKey.secretKey)
                JSONObject(String(plain, Charsets.UTF_8)).optBoolean("ok")
            }.getOrNull() ?: false
            // The approval counts only if it decrypts with the identity key and carries ok true.
            if (!ok) continue
            // Each ward gets its own update, which re-reads the current list so that changes made
            // since the snapshot are kept.
            Vault.update(context) { root ->
                val list = root.optJSONArray("wards") ?: return@update
                for (index in 0 until list.length()) {
                    val item = list.getJSONObject(index)
                    if (item.getString("pk") == owner) { item.put("confirmed", true); item.remove("tag") }
                }
            }
            confirmed = true
        }
        return confirmed
    }

}
