/*
 * Device stand-in for the tests and the example host: the Android Keystore, which Robolectric lacks.
 * A JCA provider named AndroidKeyStore whose KeyStore finds and deletes keys by alias (nothing else
 * is called), and whose AES KeyGenerator, initialised with a KeyGenParameterSpec, keeps each
 * generated key in memory for the process, as a device keeps it. install() puts it where the
 * device has it, before the code runs.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
	init {
		put("KeyStore.AndroidKeyStore", Store::class.java.name)
		put("KeyGenerator.AES", Generator::class.java.name)
	}

	companion object {
		private val keys = ConcurrentHashMap<String, SecretKey>()

		fun install() {
			if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
		}
	}

	class Store : KeyStoreSpi() {
		override fun engineLoad(stream: InputStream?, password: CharArray?) {}
		override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
		override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
		override fun engineContainsAlias(alias: String) = throw UnsupportedOperationException()
		override fun engineIsKeyEntry(alias: String) = throw UnsupportedOperationException()
		override fun engineAliases() = throw UnsupportedOperationException()
		override fun engineSize() = throw UnsupportedOperationException()
		override fun engineIsCertificateEntry(alias: String) = throw UnsupportedOperationException()
		override fun engineGetCertificateChain(alias: String) = throw UnsupportedOperationException()
		override fun engineGetCertificate(alias: String) = throw UnsupportedOperationException()
		override fun engineGetCertificateAlias(cert: Certificate) = throw UnsupportedOperationException()
		override fun engineGetCreationDate(alias: String) = throw UnsupportedOperationException()
		override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
		override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
		override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
		override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
	}

	class Generator : KeyGeneratorSpi() {
		private var spec: KeyGenParameterSpec? = null

		override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
			spec = params as KeyGenParameterSpec
		}
		override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
		override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

		// The keystore's default AES size is 128 bits.
		override fun engineGenerateKey(): SecretKey {
			val spec = checkNotNull(spec)
			val bytes = ByteArray(if (spec.keySize > 0) spec.keySize / 8 else 16).also { SecureRandom().nextBytes(it) }
			return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
		}
	}
}
