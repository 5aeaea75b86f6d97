// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose AES key generator takes a KeyGenParameterSpec and keeps each key by alias
// for the life of the process, as on a device without StrongBox. HostApplication installs it.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias, key size and StrongBox flag are read from the spec; the real
            // Keystore also enforces purposes, block modes and padding when the key is used.
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
            // The raw bytes sit in a SecretKeySpec, so getEncoded returns them, where real Android
            // Keystore keys return null.
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            return key
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

        /**
         * This throws, while the real store's getKey returns the stored key.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases() = throw UnsupportedOperationException()
        override fun engineSize() = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }
}
