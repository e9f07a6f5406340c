// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. It keeps keys in
// memory for the process and makes AES keys from a KeyGenParameterSpec. Registered by the README's
// start and by the tests with Security.addProvider, as the platform registers the real one.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", KeyStoreStandIn::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorStandIn::class.java.name)
    }

    class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This reports the time of the call rather than when the key was stored, unlike the
         * Android Keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesKeyGeneratorStandIn : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) {
            this.random = random
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only keystoreAlias and keySize are read from the spec, so purposes, block modes and
            // authentication requirements go unenforced, unlike on a device.
            spec = params as KeyGenParameterSpec
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec) { "Needs a KeyGenParameterSpec" }
            val bytes = ByteArray(if (params.keySize > 0) params.keySize / 8 else 32).also(random::nextBytes)
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes, whereas a real
            // Android Keystore key returns null there.
            return SecretKeySpec(bytes, "AES").also { keys[params.keystoreAlias] = it }
        }
    }

    private companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
