/*
 * Stand-in for the device's hardware-backed key store ("AndroidKeyStore"), which Robolectric
 * lacks: a plain security provider of that name whose keys live in memory for the process. Its EC
 * key-pair generator takes a KeyGenParameterSpec and keeps the key under the spec's alias with the
 * chain [leaf, root]: the leaf carries the spec's attestation challenge in the Android
 * key-attestation extension (security level TrustedEnvironment), the root is a self-signed stand-in
 * attestation root made once per process. A StrongBox-backed spec fails as on a device without
 * StrongBox. Keys are ordinary JDK EC keys, so SHA256withECDSA signs with them. Its key factory
 * answers KeyInfo for its own keys as a device with a TEE does.
 */
package help.recourse.stub

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

    private class Entry(val key: PrivateKey, val chain: Array<Certificate>)

    /** Alias -> key and chain, for the whole process. */
    private val entries: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())
    private val random = SecureRandom()

    private fun ecPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private val rootName = X500Name("CN=Stand-in Attestation Root")
    private val rootPair by lazy { ecPair() }
    private val root: X509Certificate by lazy { certificate(rootName, rootPair.public, null) }

    /** A certificate for [subject]'s [publicKey], signed by the root (self-signed when it is the root). */
    private fun certificate(subject: X500Name, publicKey: java.security.PublicKey, attestation: ASN1Encodable?): X509Certificate {
        val now = System.currentTimeMillis()
        val builder: X509v3CertificateBuilder = JcaX509v3CertificateBuilder(rootName, BigInteger(64, random),
            Date(now - 86_400_000L), Date(now + 3650 * 86_400_000L), subject, publicKey)
        if (attestation != null) builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, attestation)
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(rootPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    /** KeyDescription of Android key attestation, both security levels TrustedEnvironment (1). */
    private fun keyDescription(challenge: ByteArray): ASN1Encodable = DERSequence(arrayOf(
        ASN1Integer(200), ASN1Enumerated(1), ASN1Integer(200), ASN1Enumerated(1),
        DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
    ))

    /** Adds the provider once per process. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyPairGenerator.EC", Generator::class.java.name)
            put("KeyFactory.EC", Factory::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
        private fun no(): Nothing = throw UnsupportedOperationException("keys come from the generator, in memory")
    }

    /** KeyInfo of a key this store holds: in the TEE, made here, for signing with SHA-256. */
    class Factory : KeyFactorySpi() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val alias = entries.entries.firstOrNull { it.value.key == key }?.key
            require(alias != null && keySpec == KeyInfo::class.java) { "only KeyInfo of this store's keys" }
            return KeyInfo(alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
                KeyProperties.PURPOSE_SIGN, arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
                false, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT) as T
        }
        override fun engineGeneratePublic(keySpec: KeySpec) = throw InvalidKeySpecException("not a key maker")
        override fun engineGeneratePrivate(keySpec: KeySpec) = throw InvalidKeySpecException("not a key maker")
        override fun engineTranslateKey(key: Key) = throw InvalidKeyException("not a key maker")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = require(false) { "needs a KeyGenParameterSpec" }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "needs a KeyGenParameterSpec" }
            val curve = (params.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
            require(curve == "secp256r1") { "only secp256r1" }
            spec = params
        }

        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "not initialised" }
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
            val pair = ecPair()
            val leaf = certificate(X500Name("CN=Android Keystore Key"), pair.public,
                keyDescription(s.attestationChallenge ?: ByteArray(0)))
            entries[s.keystoreAlias] = Entry(pair.private, arrayOf(leaf, root))
            return pair
        }
    }
}
