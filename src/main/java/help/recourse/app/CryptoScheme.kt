package help.recourse.app

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import java.security.SecureRandom

/**
 * Криптографические примитивы Recourse поверх LazySodium/libsodium:
 *
 *  сегмент (аудио)   — симметричный ключ инцидента (32 байта), crypto_secretbox
 *  ключ инцидента    — запечатывается публичным X25519-ключом получателя, crypto_box_seal
 *  сообщение сторон  — crypto_box (X25519 + XSalsa20-Poly1305) с аутентификацией отправителя
 *  подпись           — Ed25519, crypto_sign (detached)
 */
object CryptoScheme {

    /**
     * A single libsodium binding is shared by every method in this object.
     */
    private val ls = LazySodiumAndroid(SodiumAndroid())

    /** Результат шифрования одного сегмента. */
    data class EncryptedSegment(
        /** Случайный 24-байтный nonce. */
        val nonce: ByteArray,
        /** Шифртекст + Poly1305-тег. */
        val ciphertext: ByteArray
    )

    /** Ключевая пара: публичный и секретный ключ. */
    data class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)

    /**
     * X25519 ECDH: общий секрет = X25519(secretKey, publicKey).
     * Реализован через libsodium crypto_scalarmult.
     */
    val x25519: X25519Dh = X25519Dh { secretKey, publicKey ->
        val out = ByteArray(32)
        // A false result from crypto_scalarmult becomes an IllegalStateException, so callers never
        // receive an unfilled 32-byte buffer.
        check(ls.cryptoScalarMult(out, secretKey, publicKey)) { "crypto_scalarmult не удался" }
        out
    }

    /** Генерирует X25519-пару получателя (crypto_box_keypair). */
    fun generateRecipientKeyPair(): KeyPair {
        val pk = ByteArray(32)
        val sk = ByteArray(32)
        check(ls.cryptoBoxKeypair(pk, sk)) { "crypto_box_keypair не удался" }
        return KeyPair(pk, sk)
    }

    /**
     * Шифрует сегмент: случайный nonce + XSalsa20-Poly1305 под
     * симметричным ключом инцидента (libsodium crypto_secretbox_easy).
     */
    fun encryptSegment(incidentKey: ByteArray, plaintext: ByteArray): EncryptedSegment {
        // A fresh random 24-byte nonce for each segment lets one incident key encrypt many
        // segments without repeating a nonce in practice.
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        // The output is always 16 bytes longer than the input. For example, a 1000-byte segment
        // gives 1016 bytes.
        val ciphertext = ByteArray(plaintext.size + 16) // plaintext + MAC
        check(
            ls.cryptoSecretBoxEasy(
                ciphertext,
                plaintext,
                plaintext.size.toLong(),
                nonce,
                incidentKey
            )
        ) { "crypto_secretbox_easy не удался" }
        return EncryptedSegment(nonce, ciphertext)
    }

    /**
     * Расшифровывает сегмент под ключом инцидента.
     * Проверяет MAC — подделка бросит исключение.
     * Зеркально encryptSegment() / libsodium crypto_secretbox_open_easy.
     */
    fun decryptSegment(incidentKey: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        // The last 16 bytes are the tag. Input shorter than 16 bytes gives a negative array size
        // and throws before libsodium is called.
        val plaintext = ByteArray(ciphertext.size - 16)
        check(
            ls.cryptoSecretBoxOpenEasy(
                plaintext,
                ciphertext,
                ciphertext.size.toLong(),
                nonce,
                incidentKey
            )
        ) { "crypto_secretbox_open не удался" }
        return plaintext
    }

    /**
     * Генерирует симметричный ключ инцидента —
     * 32 случайных байта из SecureRandom.
     */
    fun generateIncidentKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /**
     * Запечатывает ключ инцидента публичным X25519-ключом получателя
     * (recipient). Вскрыть может только обладатель соответствующего
     * секретного ключа получателя.
     *
     * Реализовано через libsodium crypto_box_seal (анонимная отправка в
     * публичный ключ, эфемерный ключ отправителя зашит в результат).
     */
    fun wrapIncidentKey(incidentKey: ByteArray, recipientPublicKey: ByteArray): ByteArray {
        require(recipientPublicKey.size == 32)
        // A 32-byte incident key seals to 80 bytes.
        val sealed = ByteArray(incidentKey.size + 48) // ключ + sealbytes (48 байт X25519+MAC)
        check(
            ls.cryptoBoxSeal(sealed, incidentKey, incidentKey.size.toLong(), recipientPublicKey)
        ) { "crypto_box_seal не удался" }
        return sealed
    }

    /**
     * Вскрывает запечатанный ключ инцидента парой ключей получателя.
     * Бросает исключение, если ключ не подошёл или обёртка повреждена.
     */
    fun unwrapIncidentKey(sealed: ByteArray, recipientPublicKey: ByteArray, recipientSecretKey: ByteArray): ByteArray {
        // This is the inverse of the size in wrapIncidentKey: 80 sealed bytes open to a 32-byte
        // key.
        val opened = ByteArray(sealed.size - 48)
        check(
            ls.cryptoBoxSealOpen(
                opened, sealed, sealed.size.toLong(),
                recipientPublicKey, recipientSecretKey
            )
        ) { "crypto_box_seal_open не удался" }
        return opened
    }

    /** Генерирует Ed25519-пару для подписи (32-байтный публичный, 64-байтный секретный ключ). */
    fun generateSigningKeyPair(): KeyPair {
        val pk = ByteArray(32)
        // This 64-byte secret key is the form sign() expects, not the 32-byte X25519 secret key.
        val sk = ByteArray(64)
        check(ls.cryptoSignKeypair(pk, sk)) { "crypto_sign_keypair не удался" }
        return KeyPair(pk, sk)
    }

    /**
     * Подписывает сообщение (ed25519, libsodium crypto_sign detached).
     * Возвращает 64-байтную detached-подпись.
     */
    fun sign(message: ByteArray, secretKey: ByteArray): ByteArray {
        val signature = ByteArray(64)
        check(
            ls.cryptoSignDetached(signature, message, message.size.toLong(), secretKey)
        ) { "crypto_sign не удался" }
        return signature
    }

    /**
     * Шифрует сообщение для конкретного получателя (его X25519 public key)
     * с аутентификацией отправителя: libsodium crypto_box = X25519-ECDH +
     * XSalsa20-Poly1305.
     *
     * Результат: nonce(24) || ciphertext+MAC(16).
     */
    fun boxFor(message: ByteArray, recipientPublicKey: ByteArray, senderSecretKey: ByteArray): ByteArray {
        // The nonce is sent in the clear as the prefix of the result, so openBoxFrom can recover
        // it without shared state.
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val ct = ByteArray(message.size + 16)
        check(ls.cryptoBoxEasy(ct, message, message.size.toLong(), nonce, recipientPublicKey, senderSecretKey)) {
            "crypto_box не удался"
        }
        // The output is message size plus 40 bytes. For example, a 10-byte message gives 50 bytes.
        return nonce + ct
    }

    /** Вскрывает обёрнутое boxFor'ом сообщение; null при подделке/чужом ключе. */
    fun openBoxFrom(data: ByteArray, senderPublicKey: ByteArray, recipientSecretKey: ByteArray): ByteArray? {
        // Input must be longer than the 24-byte nonce plus the 16-byte tag. Anything shorter or
        // equal returns null instead of throwing.
        if (data.size <= 24 + 16) return null
        val nonce = data.copyOfRange(0, 24)
        val ct = data.copyOfRange(24, data.size)
        val plain = ByteArray(ct.size - 16)
        // A failed authentication returns null here, while the segment and key methods throw.
        return if (ls.cryptoBoxOpenEasy(plain, ct, ct.size.toLong(), nonce, senderPublicKey, recipientSecretKey)) plain else null
    }

}
