/*
 * Install registers a JCA provider whose KeyStore and AES KeyGenerator share one in-memory map
 * from alias to key, so a key generated under a spec's alias is later found by KeyStore.getKey
 * under that alias.
 */
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" serving the KeyStore and AES KeyGenerator calls of KeystoreKeyProvider.
 * Keys live in memory for the JVM's life; the ciphers themselves come from the regular providers.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            KEYS[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            KEYS.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys)
        override fun engineContainsAlias(alias: String) = KEYS.containsKey(alias)
        override fun engineSize() = KEYS.size
        override fun engineIsKeyEntry(alias: String) = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Takes a KeyGenParameterSpec (read by reflection: its class belongs to the Android sandbox). */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { bits = it }
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")

        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, and the spec's
            // purposes and modes are ignored, unlike the Android Keystore, whose secret keys give
            // null from getEncoded and refuse uses outside their purposes.
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            KEYS[checkNotNull(alias)] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val KEYS = ConcurrentHashMap<String, SecretKey>()

        /** Puts this provider first; Security is JVM-wide, so an earlier sandbox's copy is replaced. */
        fun install() {
            Security.removeProvider(NAME)
            Security.insertProviderAt(AndroidKeyStoreStandIn(), 1)
        }
    }
}
