/*
 * Runs an encrypted image cache: callers send string-named operations through run, which executes
 * them one at a time on a background thread and posts either a result string or a short error code
 * to the main thread. Downloads run on a separate four-thread pool into paths handed out earlier
 * by the "destination" operation, and jobs tracks them by path so cancel can stop them. Cache23
 * keeps two areas. A per-process session area under the cache directory holds downloads, decrypted
 * copies and exports, while a lasting store under the no-backup directory holds entries and a
 * manifest, each sealed with an AES-GCM key from the Android keystore. Gallery29 copies an
 * exported file into the shared image collection.
 */
package uts.sdk.modules.lanvodorAlbumCache

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import androidx.annotation.RequiresApi
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AlbumCache {
	/**
	 * A single thread means run operations execute one at a time in submission order, so Cache23's
	 * plain cleaned flag and the manifest are only touched from here.
	 */
	private val worker = Executors.newSingleThreadExecutor()
	private val main = Handler(Looper.getMainLooper())
	private val transfers = Executors.newFixedThreadPool(4)
	/**
	 * Keyed by download path; putIfAbsent allows at most one running download per path.
	 */
	private val jobs = ConcurrentHashMap<String, Job>()

	/**
	 * Below API 23 this fails at once, because Cache23 needs that level. Both callbacks are posted
	 * to the main thread.
	 */
	fun run(context: Context, op: String, name: String, value: String, done: (String) -> Unit, fail: (String) -> Unit) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return fail("unavailable")
		worker.execute {
			try { val result = Cache23.run(context, op, name, value); main.post { done(result) } }
			catch (e: Exception) {
				// A Failure keeps its own code whatever the operation, so a keystore problem
				// during "get" reports "key". Any other exception during "get", such as a GCM tag
				// mismatch, reports "integrity".
				val code = when {
					e is Failure -> e.code
					// File streams report errno failures as an IOException caused by ErrnoException.
					(e as? ErrnoException ?: e.cause as? ErrnoException)?.errno == OsConstants.ENOSPC -> "space"
					else -> when (op) {
						"put" -> "encrypt"
						"save-manifest" -> "index-commit"
						"get" -> "integrity"
						"manifest" -> "index-read"
						"export", "probe" -> "format"
						"destination" -> "directory"
						"save" -> "save"
						"legacy", "drop", "remove" -> "cleanup"
						else -> "unavailable"
					}
				}
				main.post { fail(code) }
			}
		}
	}

	/**
	 * done(200, path) means a non-empty body within max was written. done(status, "") reports any
	 * other HTTP status. fail() covers old API levels, a path already downloading, an unissued
	 * path, cancellation and any exception.
	 */
	fun download(context: Context, url: String, authorization: String, path: String, max: Double, done: (Int, String) -> Unit, fail: () -> Unit) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return fail()
		val job = Job()
		if (jobs.putIfAbsent(path, job) != null) return fail()
		transfers.execute {
			var file: File? = null
			var status = 0
			try {
				// Throws unless the path came from "destination" and has not been used yet; the
				// exception turns into fail().
				val destination = Cache23.downloadTarget(context, path)
				val connection = URL(url).openConnection() as HttpURLConnection
				job.connection.set(connection)
				// Redirects are not followed, so a 3xx reaches the caller as done(status, "").
				connection.instanceFollowRedirects = false
				connection.connectTimeout = 30000
				connection.readTimeout = 30000
				connection.useCaches = false
				connection.setRequestProperty("Authorization", authorization)
				connection.setRequestProperty("X-ID-Format", "string")
				// The connection is stored in job before this check. A cancel that came earlier is
				// seen here, and one that comes later disconnects the stored connection.
				check(!job.canceled.get())
				status = connection.responseCode
				if (status == HttpURLConnection.HTTP_OK) {
					// createNewFile returns false for an existing file, so nothing already present
					// is overwritten. file is set only after creation, so cleanup deletes only
					// what this call made.
					check(destination.createNewFile())
					file = destination
					val buffer = ByteArray(65536)
					var total = 0L
					connection.inputStream.use { input -> FileOutputStream(destination).use { output ->
						while (true) {
							check(!job.canceled.get())
							val count = input.read(buffer)
							if (count < 0) break
							// The limit is checked before the write. With max 100 and a 64 KiB
							// first read, the check fails and nothing reaches the file.
							total += count
							// A negative limit means no size limit.
							check(max < 0 || total <= max)
							output.write(buffer, 0, count)
						}
					} }
					// An empty body or a cancel after the last read also counts as failure.
					check(total > 0 && !job.canceled.get())
				}
			} catch (_: Exception) { status = 0 }
			finally {
				// getAndSet(null) means only one of this line and cancel disconnects.
				job.connection.getAndSet(null)?.disconnect()
				jobs.remove(path)
				// Exceptions reset status to 0, so every unsuccessful outcome removes the partial
				// file.
				if (status != HttpURLConnection.HTTP_OK) file?.delete()
			}
			// status stays above 0 only when a response code was read and nothing threw
			// afterwards. For example, a 404 gives done(404, "").
			main.post { if (status > 0) done(status, if (status == HttpURLConnection.HTTP_OK) path else "") else fail() }
		}
	}

	/**
	 * Does nothing when no download runs for path. Disconnecting makes a blocked read throw, so
	 * the download ends through fail().
	 */
	fun cancel(path: String) {
		val job = jobs[path] ?: return
		job.canceled.set(true)
		job.connection.getAndSet(null)?.disconnect()
	}

	private class Failure(val code: String) : Exception()

	private class Job {
		val canceled = AtomicBoolean()
		val connection = AtomicReference<HttpURLConnection>()
	}

	@RequiresApi(Build.VERSION_CODES.M)
	private object Cache23 {
		/**
		 * Serves both as the keystore alias and as the directory name under the cache and
		 * no-backup directories.
		 */
		private const val alias = "lanvodor-album-cache-v1"
		/**
		 * Plaintext bytes per sealed chunk; open rejects larger length fields.
		 */
		private const val chunk = 1024 * 1024
		/**
		 * Matches uuid() output, which names session directories and stored entries.
		 */
		private val namePattern = Regex("[a-f0-9]{32}")
		/**
		 * Fixed for the process. The first run of a later process deletes this session's
		 * directory.
		 */
		private val session = uuid()
		/**
		 * Paths issued by "destination" and not yet consumed by downloadTarget or "drop".
		 */
		private val destinations = ConcurrentHashMap<String, Boolean>()
		private var cleaned = false

		fun run(context: Context, operation: String, name: String, value: String): String {
			val sessions = directory(context.cacheDir.canonicalFile, alias)
			val store = directory(context.noBackupFilesDir.canonicalFile, alias)
			// Runs once per process. It deletes earlier sessions' directories and leftover .part
			// files from interrupted "put" or "save-manifest" calls.
			if (!cleaned) {
				sessions.listFiles()?.filter { it.name.matches(namePattern) && it.name != session }?.forEach { clean(it) }
				store.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { clean(it) }
				cleaned = true
			}
			val transient = directory(sessions, session)
			val transfer = directory(transient, "download")
			val display = directory(transient, "display")
			val exports = directory(transient, "export")
			if (operation == "legacy") {
				val root = File(value)
				// Acts only on a directory with exactly this name that is reached without links.
				// The directory itself is removed only if nothing else remains in it.
				if (root.name == "lanvodor-album-transfer" && root.canonicalFile == root.absoluteFile && root.isDirectory) {
					root.listFiles()?.filter { it.name.matches(namePattern) }?.forEach { clean(it) }
					if (root.list()?.isEmpty() == true) root.delete()
				}
				return ""
			}
			if (operation == "destination") {
				// A "preview" name gets .jpg. The path is registered so that one download may use
				// it.
				val path = File(transfer, uuid() + "." + if (name == "preview") "jpg" else "transfer").path
				destinations[path] = true
				return path
			}
			if (operation == "drop") {
				// missing is true, so dropping an unissued or never-downloaded path still succeeds
				// and unregisters it.
				val file = local(value, listOf(transfer, display, exports), true)
				destinations.remove(value)
				if (file.exists()) check(file.delete())
				return ""
			}
			if (operation == "size") return sourceFile(value, transfer).length().toString()
			// Returns up to the first 64 bytes as lowercase hex; a 10-byte file gives 20
			// characters.
			if (operation == "probe") return FileInputStream(mediaFile(value, transfer, display, exports)).use { stream ->
				val signature = stream.readNBytesCompat(64)
				signature.joinToString("") { String.format("%02x", it.toInt() and 255) }
			}
			if (operation == "export") {
				// These extensions satisfy local's name pattern and map to types in Gallery29.
				check(name in setOf("jpg", "png", "gif", "webp", "tif", "bmp", "heic", "heif", "avif"))
				val source = mediaFile(value, transfer, display, exports)
				val file = File(exports, uuid() + "." + name)
				try { source.copyTo(file) }
				catch (error: Exception) {
					file.delete()
					throw error
				}
				return file.path
			}
			if (operation == "save") {
				// Only files created by "export" can be saved.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw Failure("unavailable")
				Gallery29.save(context, local(value, listOf(exports), false))
				return ""
			}

			// Comma-joined entry ids, or "" when the store is empty.
			if (operation == "list") return store.list()?.filter { it.matches(namePattern) }?.joinToString(",") ?: ""
			val manifestFile = File(store, "manifest")
			val manifest = AtomicFile(manifestFile)
			if (operation == "manifest") {
				// Returns "" when neither the manifest nor its backup name exists. Otherwise a
				// link at either name fails the check.
				if (!manifest.baseFile.exists() && !File(store, "manifest.bak").exists()) return ""
				check(
					manifest.baseFile.canonicalFile == manifest.baseFile &&
						File(store, "manifest.bak").canonicalFile == File(store, "manifest.bak")
				)
				val result = ByteArrayOutputStream()
				// key(false) never creates a key, so reading with a missing key reports "key".
				manifest.openRead().use { open(it, result, key(false), "manifest") }
				return String(result.toByteArray())
			}

			if (operation == "save-manifest") {
				val temporary = File(store, "manifest.part")
				try {
					FileOutputStream(temporary).use {
						seal(ByteArrayInputStream(value.toByteArray()), it, key(false), "manifest")
						it.fd.sync()
					}
					// The sealed copy is synced before the rename replaces the manifest. The
					// finally delete only matters when the rename did not happen.
					Os.rename(temporary.path, manifest.baseFile.path)
				} finally {
					temporary.delete()
				}
				return ""
			}

			if (operation == "put") {
				val id = uuid()
				val temporary = File(store, "$id.part")
				// The key may only be created while the store holds no manifest and no entries.
				val create = !manifest.baseFile.exists() && store.list()?.none { it.matches(namePattern) } == true
				try {
					val source = sourceFile(value, transfer)
					BufferedInputStream(FileInputStream(source)).use { input ->
						FileOutputStream(temporary).use { output ->
							seal(input, output, key(create), id)
							output.fd.sync()
						}
						// The rename happens only after sealing and sync succeed; afterwards the
						// finally delete finds nothing.
						check(temporary.renameTo(File(store, id)))
					}
				} finally {
					temporary.delete()
				}
				return id
			}

			// "remove" and "get" take an entry id; "list" and "put" have already returned.
			check(name.matches(namePattern))
			val stored = File(store, name)
			if (operation == "remove") {
				if (stored.exists()) check(stored.delete())
				return ""
			}
			// Any unknown operation fails here and run reports "unavailable".
			check(operation == "get")
			if (stored.canonicalFile != stored) throw Failure("path")
			if (!stored.isFile) throw Failure("missing")
			// Each get writes a fresh decrypted copy into the session's display directory. It
			// stays until "drop" or the next process's cleanup.
			val plain = File(display, uuid() + if (value == "preview") ".jpg" else ".image")
			try {
				BufferedInputStream(FileInputStream(stored)).use { input ->
					FileOutputStream(plain).use { result -> open(input, result, key(false), name) }
				}
			} catch (error: Exception) {
				plain.delete()
				throw error
			}
			return plain.absolutePath
		}

		// Accepts only regular, singly linked files named like generated ones directly inside one of the roots.
		private fun local(value: String, roots: List<File>, missing: Boolean): File {
			val file = File(value)
			// The parent must equal a root exactly, so nested or relative paths are rejected.
			val root = roots.firstOrNull { file.parentFile == it }
			if (root == null || !file.name.matches(Regex("[a-f0-9]{32}\\.[a-z0-9]+")) || file.canonicalFile != file || root.canonicalFile != root) throw Failure("path")
			// lstat does not follow links. A missing file is returned only when missing is
			// allowed.
			val status = try { Os.lstat(file.path) } catch (error: ErrnoException) {
				if (error.errno != OsConstants.ENOENT) throw error
				if (!missing) throw Failure("missing")
				return file
			}
			// A link count above one rejects hard links to files outside the roots.
			if (!OsConstants.S_ISREG(status.st_mode) || status.st_nlink != 1L) throw Failure("path")
			return file
		}

		private fun sourceFile(value: String, transfer: File): File = local(value, listOf(transfer), false)

		private fun mediaFile(value: String, transfer: File, display: File, exports: File): File = local(value, listOf(transfer, display, exports), false)

		fun downloadTarget(context: Context, value: String): File {
			// remove returns null for an unissued or already used path, so each destination serves
			// one download.
			check(destinations.remove(value) == true)
			return local(value, listOf(File(File(context.cacheDir.canonicalFile, alias), session + "/download")), true)
		}

		private fun clean(file: File) {
			// Only real directories are entered; a symlink is deleted without following it.
			if (file.canonicalFile == file.absoluteFile && file.isDirectory) file.listFiles()?.forEach { clean(it) }
			check(file.delete() || !file.exists())
		}

		/**
		 * Returns the existing keystore key. A new 256-bit GCM key is generated only when create
		 * is true, and every failure becomes Failure("key").
		 */
		private fun key(create: Boolean): SecretKey {
			try {
				val store = KeyStore.getInstance("AndroidKeyStore")
				store.load(null)
				val entry = store.getKey(alias, null) as? SecretKey
				if (entry != null) return entry
				val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
				check(create)
				generator.init(
					KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
						.setKeySize(256)
						.build()
				)
				return generator.generateKey()
			} catch (_: Exception) {
				throw Failure("key")
			}
		}

		// Writes length-prefixed AES-GCM chunks bound to "path/index"; an empty chunk ends the stream.
		private fun seal(input: InputStream, output: OutputStream, key: SecretKey, path: String) {
			val stream = DataOutputStream(output)
			val buffer = ByteArray(chunk)
			var index = 0
			do {
				// End of input (-1) becomes 0, which writes the empty closing chunk. A 2.5 MiB
				// file read in full chunks gives records of 1 MiB, 1 MiB, 0.5 MiB and 0, each as a
				// 4-byte length, 12-byte IV and length+16 bytes.
				val length = input.read(buffer).coerceAtLeast(0)
				val cipher = Cipher.getInstance("AES/GCM/NoPadding")
				// A fresh cipher per chunk lets the keystore pick a new random IV each time.
				cipher.init(Cipher.ENCRYPT_MODE, key)
				check(cipher.iv.size == 12)
				// Binds each chunk to its entry name and position. Reordered, swapped or truncated
				// chunks fail authentication.
				cipher.updateAAD("$path/$index".toByteArray())
				stream.writeInt(length)
				stream.write(cipher.iv)
				stream.write(cipher.doFinal(buffer, 0, length))
				index++
			} while (length != 0)
		}

		// Reads the format written by seal and rejects trailing data after the final chunk.
		private fun open(input: InputStream, output: OutputStream, key: SecretKey, path: String) {
			val stream = DataInputStream(input)
			var index = 0
			while (true) {
				val length = stream.readInt()
				check(length in 0..chunk)
				val iv = ByteArray(12)
				stream.readFully(iv)
				// The extra 16 bytes are the GCM tag.
				val data = ByteArray(length + 16)
				stream.readFully(data)
				val cipher = Cipher.getInstance("AES/GCM/NoPadding")
				cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
				cipher.updateAAD("$path/$index".toByteArray())
				// Earlier chunks are already written when a later one fails, which is why get
				// deletes its output on error.
				output.write(cipher.doFinal(data))
				if (length == 0) break
				index++
			}
			check(stream.read() == -1)
		}

		private fun directory(parent: File, name: String): File {
			val value = File(parent, name)
			// The path is checked before and after mkdir, so a link at the name is rejected.
			check(value.canonicalFile == value.absoluteFile && (value.isDirectory || value.mkdir()) && value.canonicalFile == value.absoluteFile)
			return value
		}
		private fun uuid() = UUID.randomUUID().toString().replace("-", "")
		/**
		 * Reads until limit bytes or end of stream and returns only the bytes actually read.
		 */
		private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
			val value = ByteArray(limit)
			var offset = 0
			while (offset < limit) {
				val count = read(value, offset, limit - offset)
				if (count <= 0) break
				offset += count
			}
			return value.copyOf(offset)
		}
	}

	@RequiresApi(Build.VERSION_CODES.Q)
	private object Gallery29 {
		/**
		 * The MIME type comes from the extension. The row is inserted pending under DCIM/Camera
		 * and deleted again if any later step fails.
		 */
		fun save(context: Context, file: File) {
			val type = when (file.extension) {
				"jpg" -> "image/jpeg"
				"gif", "png", "webp", "bmp", "heic", "heif", "avif" -> "image/${file.extension}"
				"tif" -> "image/tiff"
				else -> throw Failure("format")
			}
			val values = ContentValues().apply {
				put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
				put(MediaStore.MediaColumns.MIME_TYPE, type)
				put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
				// A pending item stays hidden from other apps until the update below clears the
				// flag.
				put(MediaStore.MediaColumns.IS_PENDING, 1)
			}
			val resolver = context.contentResolver
			val media = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw Failure("save")
			try {
				resolver.openOutputStream(media, "w")?.use { output ->
					FileInputStream(file).use { it.copyTo(output) }
				} ?: throw Failure("save")
				val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
				// Exactly one row must be updated, or the inserted item is removed.
				check(resolver.update(media, done, null, null) == 1)
			} catch (error: Exception) {
				runCatching { resolver.delete(media, null, null) }
				throw error
			}
		}
	}
}
