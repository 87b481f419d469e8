/*
 * Implements HPKE base-mode setup for one fixed suite: X25519 key agreement, HKDF-SHA256 and
 * AES-128-GCM. setupBaseS and setupBaseR each perform a DH step and pass the result to
 * extractAndExpand, which derives a shared secret bound to both public keys. keySchedule then
 * turns that secret and the caller's info into a Context holding an AES key, a base nonce and an
 * exporter secret. Every derivation goes through the labeled HKDF wrappers, which add the
 * "HPKE-v1" prefix, a suite identifier and a label. A Context advances a counter on each seal or
 * open, so both sides must process messages in the same order for their nonces to match.
 */
package help.recourse.app

import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Чистый HPKE (RFC 9180) для единственного набора, которым пользуется
 * Recourse: DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, AES-128-GCM.
 *
 * Идентификаторы в контексте: kem_id = 0x0020, kdf_id = 0x0001, aead_id = 0x0001.
 *
 * Только base-режим (без PSK и auth).
 */
object Hpke {

    const val KEM_X25519_SHA256 = 0x0020
    const val KDF_HKDF_SHA256 = 0x0001
    const val AEAD_AES_128_GCM = 0x0001

    /**
     * KEM_SUITE labels the KEM derivations and HPKE_SUITE labels the key schedule and export. For
     * example, i2osp(0x0020, 2) gives 00 20, so HPKE_SUITE is "HPKE" followed by 00 20 00 01 00
     * 01, ten bytes in total.
     */
    private val KEM_SUITE = "KEM".toByteArray() + i2osp(KEM_X25519_SHA256, 2)
    private val HPKE_SUITE = "HPKE".toByteArray() +
            i2osp(KEM_X25519_SHA256, 2) +
            i2osp(KDF_HKDF_SHA256, 2) +
            i2osp(AEAD_AES_128_GCM, 2)

    private const val NK = 16   // длина ключа AES-128
    private const val NN = 12   // длина nonce GCM
    private const val NH = 32   // длина выхода SHA-256

    /** Результат SetupBaseS: encapsulated key и контекст. */
    class Sender(val enc: ByteArray, val context: Context)

    // ---- контекст: шифрование с последовательным счётчиком -------------------

    /**
     * Состояние после KeySchedule. Каждое [seal] и [open] использует следующий nonce,
     * так что два сообщения никогда не получат одинаковый (ключ, nonce).
     */
    class Context internal constructor(
        private val key: ByteArray,
        private val baseNonce: ByteArray,
        private val exporterSecret: ByteArray,
    ) {
        /**
         * seal and open share this counter, so a Context used for both directions has a single
         * message sequence.
         */
        private var seq: Long = 0

        private fun nextNonce(): ByteArray {
            val n = baseNonce.copyOf()
            // nonce = base_nonce XOR seq, в big-endian, в последние 8 байт
            for (i in 0 until 8) {
                // Only the last 8 bytes are touched, so the first 4 bytes of baseNonce never
                // change. With seq = 0x0102, byte 11 is XORed with 0x02 and byte 10 with 0x01.
                n[NN - 1 - i] = (n[NN - 1 - i].toInt() xor ((seq ushr (8 * i)) and 0xFF).toInt()).toByte()
            }
            // The counter is incremented after the nonce is built, so the first message uses
            // baseNonce unchanged because seq is 0.
            seq += 1
            return n
        }

        fun seal(aad: ByteArray, plaintext: ByteArray): ByteArray =
            aesGcm(Cipher.ENCRYPT_MODE, key, nextNonce(), aad, plaintext)

        /**
         * nextNonce() runs before decryption; when the tag check throws, the counter is set back,
         * so a rejected message does not shift the nonces of the messages after it.
         */
        fun open(aad: ByteArray, ciphertext: ByteArray): ByteArray =
            runCatching { aesGcm(Cipher.DECRYPT_MODE, key, nextNonce(), aad, ciphertext) }
                .onFailure { seq -= 1 }.getOrThrow()

        /**
         * Export: производный секрет заданной длины из exporter_secret и [exporterContext].
         */
        fun export(exporterContext: ByteArray, length: Int): ByteArray =
            labeledExpand(HPKE_SUITE, exporterSecret, "sec", exporterContext, length)
    }

    // ---- сборка ключа --------------------------------------------------------

    /**
     * Отправитель: base-режим. Нужна пара эфемерных ключей, порождённая
     * вызывающим.
     */
    fun setupBaseS(
        dh: X25519Dh,
        recipientPublic: ByteArray,
        info: ByteArray,
        ephemeralSecret: ByteArray,
        ephemeralPublic: ByteArray,
    ): Sender {
        // The sender combines its ephemeral secret with the recipient public key, and the receiver
        // combines its own secret with enc. Both computations give the same dhOut, and both sides
        // build kemContext in the same order, enc followed by the recipient public key.
        val dhOut = dh.dh(ephemeralSecret, recipientPublic)
        val kemContext = ephemeralPublic + recipientPublic
        val shared = extractAndExpand(dhOut, kemContext)
        return Sender(ephemeralPublic, keySchedule(shared, info))
    }

    fun setupBaseR(
        dh: X25519Dh,
        enc: ByteArray,
        recipientSecret: ByteArray,
        recipientPublic: ByteArray,
        info: ByteArray,
    ): Context {
        // enc is the sender's ephemeral X25519 public key, which is always 32 bytes.
        require(enc.size == 32) { "enc: ожидается 32 байта" }
        val dhOut = dh.dh(recipientSecret, enc)
        val kemContext = enc + recipientPublic
        val shared = extractAndExpand(dhOut, kemContext)
        return keySchedule(shared, info)
    }

    private fun extractAndExpand(dhOut: ByteArray, kemContext: ByteArray): ByteArray {
        // RFC 9180 требует проверить, что результат DH не нулевой.
        require(dhOut.any { it != 0.toByte() }) { "X25519 дал нулевую точку" }
        // The empty salt becomes 32 zero bytes inside hkdfExtract.
        val eaePrk = labeledExtract(KEM_SUITE, ByteArray(0), "eae_prk", dhOut)
        return labeledExpand(KEM_SUITE, eaePrk, "shared_secret", kemContext, NH)
    }

    private fun keySchedule(sharedSecret: ByteArray, info: ByteArray): Context {
        // Base mode has no PSK identifier, so the hash is taken over empty input.
        val pskIdHash = labeledExtract(HPKE_SUITE, ByteArray(0), "psk_id_hash", ByteArray(0))
        val infoHash = labeledExtract(HPKE_SUITE, ByteArray(0), "info_hash", info)
        // ksContext is 1 + 32 + 32 = 65 bytes.
        val ksContext = byteArrayOf(0x00) + pskIdHash + infoHash   // mode_base = 0

        // The shared secret serves as the salt here, and the input key material is empty because
        // base mode has no PSK.
        val secret = labeledExtract(HPKE_SUITE, sharedSecret, "secret", ByteArray(0))
        val key = labeledExpand(HPKE_SUITE, secret, "key", ksContext, NK)
        val baseNonce = labeledExpand(HPKE_SUITE, secret, "base_nonce", ksContext, NN)
        val exporter = labeledExpand(HPKE_SUITE, secret, "exp", ksContext, NH)
        return Context(key, baseNonce, exporter)
    }

    // ---- LabeledExtract / LabeledExpand (обёртки над HKDF) -------------------

    private fun labeledExtract(suite: ByteArray, salt: ByteArray, label: String, ikm: ByteArray): ByteArray =
        hkdfExtract(salt, "HPKE-v1".toByteArray() + suite + label.toByteArray() + ikm)

    private fun labeledExpand(suite: ByteArray, prk: ByteArray, label: String, info: ByteArray, length: Int): ByteArray {
        // The output length is encoded first as two bytes, so NK = 16 gives the prefix 00 10.
        val labeledInfo = i2osp(length, 2) + "HPKE-v1".toByteArray() + suite + label.toByteArray() + info
        return hkdfExpand(prk, labeledInfo, length)
    }

    // ---- собственный HKDF (RFC 5869) -----------------------------------------

    fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray =
        hmac(if (salt.isEmpty()) ByteArray(NH) else salt, ikm)

    fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var prev = ByteArray(0)
        var counter = 1
        // Each HMAC block is 32 bytes. A length of 12 needs one block, cut to 12 bytes, and a
        // length of 48 needs two blocks (64 bytes), cut to 48. A length of 0 skips the loop and
        // returns an empty array.
        while (out.size() < length) {
            prev = hmac(prk, prev + info + byteArrayOf(counter.toByte()))
            out.write(prev)
            counter++
        }
        return out.toByteArray().copyOf(length)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits long. On encryption the output is the input plus 16 tag bytes, and
        // on decryption a tag mismatch raises AEADBadTagException.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad)
        return c.doFinal(input)
    }

    /** I2OSP (RFC 8017): целое в [length]-байтовый big-endian массив. */
    fun i2osp(value: Int, length: Int): ByteArray =
        ByteArray(length) { idx -> ((value ushr (8 * (length - 1 - idx))) and 0xFF).toByte() }
}
