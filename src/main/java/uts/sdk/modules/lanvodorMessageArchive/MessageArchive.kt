/*
 * Stores one string per logical key, encrypted with AES-GCM under an Android Keystore key, in a
 * file under the no-backup directory. run queues each request on a background thread and posts the
 * result back to the main thread. perform maps the key to a file name and key alias, then reads,
 * writes or removes that entry. Any exception, including failed checks, reaches callers only as
 * fail("storage-unavailable").
 */
package uts.sdk.modules.lanvodorMessageArchive

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object MessageArchive {
  /**
   * A single thread runs operations one at a time in submission order, so a write and a read of
   * the same key never interleave.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  fun run(
    activity: Activity,
    operation: String,
    logicalKey: String,
    value: String,
    done: (String) -> Unit,
    fail: (String) -> Unit,
  ) {
    val context = activity.applicationContext
    worker.execute {
      try {
        val result = perform(context, operation, logicalKey, value)
        main.post {
          done(result)
        }
      } catch (exception: Exception) {
        main.post {
          fail("storage-unavailable")
        }
      }
    }
  }

  private fun perform(
    context: Context,
    operation: String,
    logicalKey: String,
    value: String,
  ): String {
    // Keystore key generation with KeyGenParameterSpec needs API 23, so older devices fail here.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    // Each logical key maps to a fixed 64-character lowercase hex name; a byte 0x0a becomes "0a".
    val digest = MessageDigest.getInstance("SHA-256").digest(logicalKey.toByteArray(Charsets.UTF_8))
    val identity = digest.joinToString("") {
      String.format("%02x", it)
    }
    val directory = File(context.noBackupFilesDir, "lanvodor-chat-v1")
    check(directory.isDirectory || directory.mkdirs())
    val backingFile = AtomicFile(File(directory, identity))
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)
    val keyAlias = "lanvodor-chat-v1-$identity"
    // Deletes the key and then the file. Removing an entry that never existed still returns "".
    when (operation) {
      "remove" -> {
        keyStore.deleteEntry(keyAlias)
        backingFile.delete()
        check(!backingFile.baseFile.exists())
        return ""
      }
      "read" -> {
        // With no file, read returns "", which looks the same as a stored empty string.
        if (!backingFile.baseFile.exists()) {
          return ""
        }
        // Stored layout: 12-byte GCM IV followed by ciphertext and tag.
        val bytes = backingFile.readFully()
        // The 28-byte minimum is the 12-byte IV plus the 16-byte (128-bit) tag, which is the size
        // when the plaintext is empty.
        check(bytes.size >= 28)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // If the key is missing, the cast throws and the call ends in fail.
        val key = keyStore.getKey(keyAlias, null) as SecretKey
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(
          cipher.doFinal(bytes, 12, bytes.size - 12),
          Charsets.UTF_8,
        )
      }
      "write" -> {
        val existingKey = keyStore.getKey(keyAlias, null) as? SecretKey
        // A missing key becomes null here, so a new key is generated.
        val key = existingKey ?: KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore",
        ).run {
          // A new key could not decrypt an existing file, so the write is aborted instead of
          // leaving unreadable data.
          check(!backingFile.baseFile.exists())
          init(
            KeyGenParameterSpec.Builder(
              keyAlias,
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build(),
          )
          generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The cipher generates its own random IV, and the check below pins it to 12 bytes so the
        // read layout holds.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        check(cipher.iv.size == 12)
        // For example, "hi" is stored as 12 + 2 + 16 = 30 bytes.
        val bytes = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val output = backingFile.startWrite()
        try {
          output.write(bytes)
          backingFile.finishWrite(output)
        } catch (exception: Exception) {
          // failWrite discards the partial write and keeps the previous file; the rethrow turns
          // the error into fail.
          backingFile.failWrite(output)
          throw exception
        }
        return ""
      }
      else -> throw IllegalStateException("invalid operation")
    }
  }
}
