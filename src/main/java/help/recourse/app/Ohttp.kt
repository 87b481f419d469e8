/*
 * Wraps a binary HTTP request for a gateway and unwraps its reply, for both the client and the
 * gateway. A client decodes the gateway's key list with KeyConfig.decode, then sealRequest sets up
 * an HPKE sender context bound to the 7-byte header and returns a ClientRequest holding enc and
 * that context. The gateway's openRequest checks the same header, rebuilds the context from enc
 * and returns a ServerRequest. Both sides derive the response key and nonce in responseKeys from a
 * secret exported from that context, salted with enc and a random response nonce.
 */
package help.recourse.app

import java.security.SecureRandom
import javax.crypto.Cipher

/**
 * Oblivious HTTP, RFC 9458: [KeyConfig] задаёт HPKE-ключ gateway'я, [ClientRequest]/[ServerRequest] —
 * обмен в пределах одного контекста (запрос зашифрован base-режимом, ответ ключом, экспортированным из
 * того же контекста). [sealRequest] принимает [KeyConfig] готовым.
 */
object Ohttp {
  const val REQUEST_TYPE = "message/ohttp-req"
  const val RESPONSE_TYPE = "message/ohttp-res"
  const val KEYS_TYPE = "application/ohttp-keys"

  /**
   * The HPKE info is this string, a zero byte and the header. So a header changed in transit
   * yields a different context, and the open fails.
   */
  private val REQUEST_INFO = "message/bhttp request".toByteArray()
  private val RESPONSE_LABEL = "message/bhttp response".toByteArray()

  // Ciphersuite фиксирован: DHKEM(X25519)/HKDF-SHA256/AES-128-GCM.
  private const val NN = 12  // AEAD nonce length
  private const val NK = 16  // AEAD key length

  /** key-config (один ключ gateway'я HPKE DHKEM(X25519)/HKDF-SHA256/AES-128-GCM, RFC 9458 §3.1). */
  class KeyConfig(val keyId: Int, val publicKey: ByteArray) {
    /**
     * The layout is key id, KEM, public key, a 2-byte suite-list length of 4, then one KDF/AEAD
     * pair. With a 32-byte key the config is 41 bytes, so it is prefixed with 0x0029.
     */
    fun encode(): ByteArray {
      val config = byteArrayOf(keyId.toByte()) + Hpke.i2osp(Hpke.KEM_X25519_SHA256, 2) + publicKey +
                   Hpke.i2osp(4, 2) + Hpke.i2osp(Hpke.KDF_HKDF_SHA256, 2) + Hpke.i2osp(Hpke.AEAD_AES_128_GCM, 2)
      // длина key-config перед ним самим
      return Hpke.i2osp(config.size, 2) + config
    }

    companion object {
      /**
       * Walks the length-prefixed configs and returns the first one with the X25519 KEM that lists
       * HKDF-SHA256 with AES-128-GCM. It skips the others, and throws on a truncated config or
       * when none match. A trailing single byte is ignored.
       */
      fun decode(data: ByteArray): KeyConfig {
        var i = 0
        while (i + 2 <= data.size) {
          val len = u16(data, i)
          val end = i + 2 + len
          if (end > data.size) throw IllegalArgumentException("ohttp-keys: обрыв")
          val keyId = data[i + 2].toInt() and 0xff
          // len >= 37 covers the key id, KEM, 32-byte key and suite-list length (1+2+32+2).
          // Reading u16 at i+37 therefore stays inside end.
          if (u16(data, i + 3) == Hpke.KEM_X25519_SHA256 && len >= 37) {
            val key = data.copyOfRange(i + 5, i + 37)
            val ciphersLen = u16(data, i + 37)
            var j = i + 39
            // The bound is the smaller of the config end and the suite-list end, so an oversized
            // ciphersLen never reads past this config.
            while (j + 4 <= end.coerceAtMost(i + 39 + ciphersLen)) {
              if (u16(data, j) == Hpke.KDF_HKDF_SHA256 && u16(data, j + 2) == Hpke.AEAD_AES_128_GCM) {
                return KeyConfig(keyId, key)
              }
              j += 4
            }
          }
          i = end
        }
        throw IllegalArgumentException("ohttp-keys: нет ключа с X25519/HKDF-SHA256/AES-128-GCM")
      }
    }
  }

  class ClientRequest(val encapsulated: ByteArray, private val enc: ByteArray,
                      private val context: Hpke.Context) {
    /** Зашифрованный ответ gateway'я → открытый bhttp. */
    fun openResponse(encapsulatedResponse: ByteArray): ByteArray =
        Ohttp.openResponse(context, enc, encapsulatedResponse)
  }

  class ServerRequest(val request: ByteArray, private val enc: ByteArray,
                      private val context: Hpke.Context) {
    fun sealResponse(response: ByteArray, random: SecureRandom = SecureRandom()): ByteArray {
      // The 16-byte random nonce is sent in clear ahead of the ciphertext and tag. The gateway
      // must pass the same enc and context as the request.
      val responseNonce = ByteArray(maxOf(NN, NK)).also(random::nextBytes)
      val (key, nonce) = responseKeys(context, enc, responseNonce)
      return responseNonce + Hpke.aesGcm(Cipher.ENCRYPT_MODE, key, nonce, ByteArray(0), response)
    }
  }

  /** Запрос: заголовок + HPKE base-seal. [ephemeralSecret]/[ephemeralPublic] — как у [Hpke.setupBaseS]. */
  fun sealRequest(dh: X25519Dh, config: KeyConfig, request: ByteArray,
                  ephemeralSecret: ByteArray, ephemeralPublic: ByteArray): ClientRequest {
    val header = header(config.keyId)
    val s = Hpke.setupBaseS(dh, config.publicKey, REQUEST_INFO + byteArrayOf(0) + header,
                            ephemeralSecret, ephemeralPublic)
    // The encapsulated request is the header, the 32-byte enc and the sealed body. enc and the
    // context are kept to open the reply.
    return ClientRequest(
        header + s.enc + s.context.seal(ByteArray(0), request), s.enc, s.context)
  }

  /** Сторона gateway'я. */
  fun openRequest(dh: X25519Dh, keyId: Int, secretKey: ByteArray, publicKey: ByteArray,
                  encapsulated: ByteArray): ServerRequest {
    // The size must exceed header + enc + tag (55 bytes), so a request whose sealed body is empty
    // is rejected.
    require(encapsulated.size > 7 + 32 + 16) { "ohttp: запрос слишком короткий" }
    val header = encapsulated.copyOfRange(0, 7)
    require(header.contentEquals(header(keyId))) { "ohttp: неизвестный ключ или набор алгоритмов" }
    val enc = encapsulated.copyOfRange(7, 7 + 32)
    val context = Hpke.setupBaseR(dh, enc, secretKey, publicKey,
                                  REQUEST_INFO + byteArrayOf(0) + header)
    return ServerRequest(
        context.open(ByteArray(0), encapsulated.copyOfRange(7 + 32, encapsulated.size)), enc, context)
  }

  /**
   * The 7-byte header holds the key id, KEM 0x0020, KDF 0x0001 and AEAD 0x0001.
   */
  private fun header(keyId: Int): ByteArray =
      byteArrayOf(keyId.toByte()) + Hpke.i2osp(Hpke.KEM_X25519_SHA256, 2) +
          Hpke.i2osp(Hpke.KDF_HKDF_SHA256, 2) + Hpke.i2osp(Hpke.AEAD_AES_128_GCM, 2)

  /**
   * Example: a 16-byte exported secret, salt = 32-byte enc + 16-byte response nonce (48 bytes),
   * then a 16-byte key and a 12-byte AEAD nonce. Both sides get equal results only with identical
   * enc, context and response nonce.
   */
  private fun responseKeys(context: Hpke.Context, enc: ByteArray, responseNonce: ByteArray):
      Pair<ByteArray, ByteArray> {
    val secret = context.export(RESPONSE_LABEL, NK)
    val salt = enc + responseNonce
    val prk = Hpke.hkdfExtract(salt, secret)
    return Hpke.hkdfExpand(prk, "key".toByteArray(), NK) to
           Hpke.hkdfExpand(prk, "nonce".toByteArray(), NN)
  }

  private fun openResponse(context: Hpke.Context, enc: ByteArray, encapsulated: ByteArray): ByteArray {
    val headerLen = maxOf(NN, NK)
    // The reply needs more than the 16-byte response nonce plus the 16-byte GCM tag.
    require(encapsulated.size > headerLen + NK) { "ohttp: ответ слишком короткий" }
    val nonce = encapsulated.copyOfRange(0, headerLen)
    // Here nonce is the 16-byte response nonce read from the front, and responseNonce receives the
    // derived 12-byte AEAD nonce.
    val (key, responseNonce) = responseKeys(context, enc, nonce)
    return Hpke.aesGcm(Cipher.DECRYPT_MODE, key, responseNonce, ByteArray(0),
                       encapsulated.copyOfRange(headerLen, encapsulated.size))
  }

  /**
   * Reads a big-endian unsigned 16-bit value; callers must ensure pos+1 is in range.
   */
  private fun u16(data: ByteArray, pos: Int): Int =
      ((data[pos].toInt() and 0xff) shl 8) or (data[pos + 1].toInt() and 0xff)
}
