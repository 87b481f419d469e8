/*
 * Builds and parses an invite string. The bytes are: a version byte, a mode byte, the 16-byte
 * secret, the 32-byte owner public key, then the owner's name in UTF-8, cut to at most 48 bytes;
 * the whole is encoded as base64url without padding. decode reverses this and returns null on any
 * malformed input. tag and sas hash the secret with distinct labels to give a hex identifier and a
 * six-digit comparison code.
 */
package help.recourse.app

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Приглашение контакта.
 *
 * Приглашение кодируется в одну base64url-строку (она живёт в QR-коде и в ссылке
 * `#fragment`). При каждом новом приглашении меняется секрет (см. [newSecret]).
 */
object InviteProtocol {

    const val VERSION = 1
    const val SECRET_BYTES = 16

    /** Лимит имени в байтах UTF-8. */
    const val MAX_NAME_BYTES = 48

    /** Способ доставки; кладётся вторым байтом приглашения. */
    const val MODE_LINK = 0
    const val MODE_QR = 1

    /** Адрес ответной страницы. */
    const val RESPONSE_SCHEME = "recourse://invite-response#"

    class Invite(
        val mode: Int,
        val secret: ByteArray,
        val ownerPublicKey: ByteArray,
        val ownerName: String,
    )

    /**
     * A new SecureRandom is created on every call.
     */
    fun newSecret(): ByteArray = ByteArray(SECRET_BYTES).also { SecureRandom().nextBytes(it) }

    fun encode(invite: Invite): String {
        val name = truncateUtf8(invite.ownerName, MAX_NAME_BYTES)
        val payload = byteArrayOf(VERSION.toByte(), invite.mode.toByte()) +
            invite.secret + invite.ownerPublicKey + name
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload)
    }

    /**
     * runCatching turns base64 decoding errors into null. The early returns leave decode itself,
     * because runCatching is inline.
     */
    fun decode(text: String): Invite? = runCatching {
        // принимает и голую строку, и полную ссылку с фрагментом
        val body = text.trim().substringAfterLast('#')
        val bytes = Base64.getUrlDecoder().decode(body)
        // The minimum is 50 bytes, so an invite with an empty name is still accepted.
        if (bytes.size < 2 + SECRET_BYTES + 32 || bytes[0] != VERSION.toByte()) return null
        val mode = bytes[1].toInt()
        if (mode != MODE_LINK && mode != MODE_QR) return null
        val secret = bytes.copyOfRange(2, 2 + SECRET_BYTES)
        val pk = bytes.copyOfRange(2 + SECRET_BYTES, 2 + SECRET_BYTES + 32)
        val name = String(bytes, 2 + SECRET_BYTES + 32, bytes.size - 2 - SECRET_BYTES - 32, Charsets.UTF_8)
        Invite(mode, secret, pk, name)
    }.getOrNull()

    /** Тег приглашения: hex от SHA-256 метки и секрета. */
    fun tag(secret: ByteArray): String =
        sha256("recourse-invite-tag-v1".toByteArray() + secret).joinToString("") { "%02x".format(it) }

    /**
     * Шестизначный код сверки из секрета и открытых ключей обеих сторон.
     */
    fun sas(secret: ByteArray, ownerPublicKey: ByteArray, contactPublicKey: ByteArray): String {
        val h = sha256("recourse-invite-sas-v1".toByteArray() + secret + ownerPublicKey + contactPublicKey)
        // The first four hash bytes are read as an unsigned big-endian number, held in a Long to
        // avoid a sign. For example, the bytes 00 0F 42 40 give 1,000,000, which becomes "000000".
        val n = ((h[0].toLong() and 0xFF) shl 24) or ((h[1].toLong() and 0xFF) shl 16) or
                ((h[2].toLong() and 0xFF) shl 8) or (h[3].toLong() and 0xFF)
        return "%06d".format(n % 1_000_000)
    }

    /**
     * For example, "123456" becomes "123 456".
     */
    fun spaced(sas: String): String = sas.chunked(3).joinToString(" ")

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Обрезка по границе кодпоинта: имя не должно разрываться посреди символа (🌟 = 4 байта). */
    fun truncateUtf8(text: String, maxBytes: Int): ByteArray {
        var cut = text
        while (cut.isNotEmpty() && cut.toByteArray(Charsets.UTF_8).size > maxBytes) {
            // Each pass drops one whole code point, so a surrogate pair is never split. For
            // example, "ab🌟" with maxBytes 5 is 6 bytes long and is cut to "ab".
            cut = cut.substring(0, cut.offsetByCodePoints(cut.length, -1))
        }
        return cut.toByteArray(Charsets.UTF_8)
    }
}
