package help.recourse.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Подписывает обязательства о записанных сегментах ключом из Android Keystore.
 * Публичный ключ регистрируется на бэкенде вместе с аттестационной цепочкой,
 * выпущенной под челлендж сервера.
 */
object EvidenceSigner {

    private const val ALIAS = "recourse_evidence_v1"
    private const val TAG = "Recourse/Evidence"

    /** Первый prevHash цепочки и маркер начала сессии — 64 нуля. */
    val ZERO_HASH: String = "0".repeat(64)

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Идемпотентно: получает челлендж, создаёт под него ключ, регистрирует
     * его на бэкенде и сохраняет fingerprint. Повторный вызов с тем же ключом
     * и токеном ничего не делает. Вызывать только из фона.
     *
     * @return true, если ключ зарегистрирован и можно подписывать.
     */
    @Synchronized
    fun ensureRegistered(context: Context): Boolean {
        val prefs = Prefs(context)
        // Without a device token the backend cannot be asked for a challenge, so this returns
        // false instead of throwing.
        if (prefs.deviceToken.isBlank()) return false

        // Привязка к токену: ключ, созданный под другой токен устройства,
        // регистрируется заново.
        val tag = sha256Hex(prefs.deviceToken.toByteArray()).take(16)
        val ks = keyStore()
        val existing = ks.getCertificate(ALIAS)
        // All three must hold: the key is still in the keystore, it was registered under this
        // token (tag is the first 16 hex chars of SHA-256 of the token), and the stored
        // fingerprint equals the SHA-256 of the current public key.
        if (existing != null &&
            prefs.evidenceKeyDeviceTag == tag &&
            prefs.evidenceKeyFingerprint == fingerprint(existing.publicKey.encoded)
        ) return true   // только если сам ключ на месте, а не помечен

        return try {
            // The challenge is fetched before the old key is deleted, so a backend failure here
            // leaves the old key untouched.
            val challenge = BackendClient.getEvidenceChallenge(prefs.backendUrl, prefs.deviceToken)
            // The old fingerprint goes with the old key, so nothing is signed until the new one is
            // registered.
            prefs.evidenceKeyFingerprint = ""
            // Старый ключ не просто перезаписывается генерацией нового —
            // явное удаление, чтобы не осталось ни алиаса, ни его серта.
            if (existing != null) ks.deleteEntry(ALIAS)
            generateKey(challenge)

            // Each certificate goes out as single-line Base64. The leaf, which carries the
            // challenge, comes first.
            val chain = keyStore().getCertificateChain(ALIAS)
                .map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }

            val result = BackendClient.registerEvidenceKey(
                baseUrl = prefs.backendUrl,
                deviceToken = prefs.deviceToken,
                chainBase64 = chain,
            )
            // This value is compared on the next call against a local SHA-256 of the public key.
            // If the two ever differ, every call registers a new key.
            prefs.evidenceKeyFingerprint = result.keyFingerprint
            prefs.evidenceKeyDeviceTag = tag
            prefs.evidenceKeyLevel = result.securityLevel
            // An unverified chain still counts as registered. The problem is kept in
            // lastEvidenceError and cleared to "" when the chain is valid.
            prefs.lastEvidenceError = if (result.chainValid) "" else
                "аттестация: ${result.problem}"
            Log.i(TAG, "ключ доказательств зарегистрирован: ${result.securityLevel}, " +
                "цепочка ${if (result.chainValid) "подтверждена" else "НЕ подтверждена: ${result.problem}"}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "не удалось зарегистрировать ключ доказательств", e)
            // Any failure from the network or the keystore ends here and returns false.
            prefs.lastEvidenceError = "регистрация ключа: ${e.message}"
            false
        }
    }

    private fun buildKeySpec(challenge: ByteArray, strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
        // The StrongBox flag exists only from API 28.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true)
        return b.build()
    }

    private fun generateKey(challenge: ByteArray) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // StrongBox is tried first. Any failure falls back to a TEE key with the same
                // challenge.
                kpg.initialize(buildKeySpec(challenge, strongBox = true))
                kpg.generateKeyPair()
                return
            } catch (e: StrongBoxUnavailableException) {
                Log.i(TAG, "StrongBox нет — ключ в TEE")
            } catch (e: Exception) {
                Log.w(TAG, "StrongBox не справился, ключ в TEE: ${e.message}")
            }
        }
        kpg.initialize(buildKeySpec(challenge, strongBox = false))
        kpg.generateKeyPair()
    }

    /**
     * Подписывает обязательство.
     *
     * @param incidentId токен записи — одна сессия, одна цепочка.
     * @param seq номер сегмента в сессии.
     * @param plaintext байты сегмента в открытом виде.
     * @param prevHash хеш подписанного обязательства предыдущего сегмента
     *   ([ZERO_HASH] для первого).
     * @return подписанное обязательство и СВОЙ хеш для следующего сегмента,
     *   либо null, если ключ не зарегистрирован или отсутствует.
     */
    fun sign(context: Context, incidentId: String, seq: Int, plaintext: ByteArray,
             capturedAtMs: Long, prevHash: String, prevSeq: Int?): SignedStatement? {
        // Ключ не зарегистрирован — сегмент остаётся БЕЗ обязательства.
        val fp = Prefs(context).evidenceKeyFingerprint
        // A blank fingerprint means the key was never registered.
        if (fp.isBlank()) return null
        val key = keyStore().getKey(ALIAS, null) as? PrivateKey ?: return null

        // The field names, their order and the "\n" separator are all part of the signed bytes. A
        // null prevSeq is written as "-".
        val statement = listOf(
            "recourse-evidence-v1",
            "incident=$incidentId",
            "seq=$seq",
            "sha256=${sha256Hex(plaintext)}",
            "prev=$prevHash",
            "prevSeq=${prevSeq ?: "-"}",
            "captured=$capturedAtMs",
            "key=$fp",
        ).joinToString("\n")
        // Kotlin encodes this as UTF-8, the same bytes that are signed and hashed.
        val bytes = statement.toByteArray()

        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(bytes)
            sign()
        }
        // chainHash is the SHA-256 of these exact bytes. It is passed as prevHash for the next
        // segment and is 64 hex chars, like ZERO_HASH.
        return SignedStatement(statement, sig, sha256Hex(bytes))
    }

    /** Для экрана: где физически живёт ключ. */
    fun keyLocation(): String = try {
        val ks = keyStore()
        val key = ks.getKey(ALIAS, null) as? PrivateKey
        if (key == null) "" else {
            val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java)
            // securityLevel exists only from API 31. Older versions can only tell hardware from
            // software. Returns "" when there is no key or on any error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) when (info.securityLevel) {
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TEE"
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                else -> "software"
            } else if (info.isInsideSecureHardware) "hardware" else "software"
        }
    } catch (_: Exception) { "" }

    private fun fingerprint(spki: ByteArray): String = sha256Hex(spki)

    /**
     * Lowercase hex, two chars per byte, so SHA-256 always gives 64 chars.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    class SignedStatement(
        val statement: String,
        val signature: ByteArray,
        val chainHash: String,
    )
}
