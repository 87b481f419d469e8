package help.recourse.app

/** X25519 Diffie-Hellman: the shared secret of [secretKey] and the peer's [publicKey]. */
fun interface X25519Dh {
    fun dh(secretKey: ByteArray, publicKey: ByteArray): ByteArray
}
