/*
 * Tests the album cache UTS functions albumCacheOperationByJs, addressed by an operation name with
 * a key and a value, plus downloadAlbumFileByJs and cancelAlbumFileByJs. A local HTTP server on a
 * free port serves a fixed body, a 404, an empty 200, and a response that stalls after ten bytes.
 * The usual path starts with destination, which issues a file path, then downloads into it. Next,
 * put stores the file in a folder under noBackupFilesDir and returns an id that get, list and
 * remove use. Each answer is flattened to one string, with a failure shown as fail and its code.
 */
package uts.sdk.modules.lanvodorAlbumCache

import android.app.Activity
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import host.Answers
import host.uts
import host.waitFor
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStore
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AlbumCacheTest {
	private lateinit var activity: Activity
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
	/**
	 * 100000 bytes of a varying pattern, large enough for the size checks, so its first 64 bytes
	 * can be searched for in stored data.
	 */
	private val image = ByteArray(100000) { (it * 7).toByte() }
	/**
	 * Set by the /image handler to the Authorization header of the last request it served.
	 */
	private var authorization: String? = null
	/**
	 * Released by /held once its first ten bytes are flushed, which tells the cancel test that the
	 * download is under way.
	 */
	private val held = CountDownLatch(1)

	@Before
	fun setUp() {
		AndroidKeyStore.install()
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
		server.createContext("/image") { exchange ->
			authorization = exchange.requestHeaders.getFirst("Authorization")
			exchange.sendResponseHeaders(200, image.size.toLong())
			exchange.responseBody.use { it.write(image) }
		}
		// A length of -1 means no body at all, and a download of it must fail.
		server.createContext("/empty") { it.sendResponseHeaders(200, -1); it.close() }
		server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
		server.createContext("/held") { exchange ->
			exchange.sendResponseHeaders(200, 0)
			exchange.responseBody.write(image, 0, 10)
			exchange.responseBody.flush()
			held.countDown()
			// The JDK's disconnect waits for a blocked read, so the body ends after a while and
			// the cancelled download must still fail.
			Thread.sleep(1000)
			exchange.close()
		}
		// A thread pool keeps the sleeping /held handler from blocking other requests.
		server.executor = Executors.newCachedThreadPool()
		server.start()
	}

	@After
	fun tearDown() {
		server.stop(0)
	}

	private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

	// The success answer's value, or "fail:" and the code.
	private fun cache(operation: String, key: String = "", value: String = "") =
		uts { success, fail -> albumCacheOperationByJs(operation, key, value, success, fail) }.joinToString(":")

	/**
	 * -1 is passed as the size cap when a test sets none.
	 */
	private fun download(path: String, from: String = "/image", max: Number = -1) =
		uts { done, fail -> downloadAlbumFileByJs(url(from), "Bearer secret", path, max, done, fail) }

	/**
	 * Issues a preview destination, fills it from /image, and asserts the done answer of status
	 * and path.
	 */
	private fun downloaded(): String = cache("destination", "preview").also { assertEquals(listOf(200, it), download(it)) }

	private fun store() = File(activity.noBackupFilesDir, "lanvodor-album-cache-v1")

	@Test
	fun downloadWritesTheBodyIntoAnIssuedDestination() {
		val path = cache("destination", "preview")
		assertTrue(path.endsWith(".jpg"))
		assertEquals(listOf(200, path), download(path))
		// The download sends the authorization string it was given as the Authorization header.
		assertEquals("Bearer secret", authorization)
		assertArrayEquals(image, File(path).readBytes())
	}

	@Test
	fun downloadFailuresLeaveNoFile() {
		val missing = cache("destination", "original")
		// A 404 does not fail; done answers with the status and an empty path.
		assertEquals(listOf(404, ""), download(missing, "/missing"))
		// A cap one byte below the body's size, and an empty body, both fail and leave nothing at
		// the issued path.
		for ((from, max) in listOf("/image" to image.size - 1, "/empty" to -1)) {
			val path = cache("destination", "original")
			assertEquals(listOf("fail"), download(path, from, max))
			assertFalse(File(path).exists())
		}
		// A name of 32 zeros in the same folder was never issued, so downloading to it fails.
		val unissued = File(File(missing).parentFile, "0".repeat(32) + ".jpg").path
		assertEquals(listOf("fail"), download(unissued))
		// The destination already used by the 404 download is refused a second time.
		assertEquals(listOf("fail"), download(missing))
		assertFalse(File(unissued).exists() || File(missing).exists())
	}

	@Test
	fun cancelStopsARunningDownload() {
		val path = cache("destination", "preview")
		val done = Answers()
		val fail = Answers()
		downloadAlbumFileByJs(url("/held"), "", path, -1, done, fail)
		// Also stops waiting if the download fails before /held is reached.
		waitFor { held.count == 0L || fail.calls.isNotEmpty() }
		// Cancelling by destination path ends the download with a fail answer, no done answer, and
		// no file.
		cancelAlbumFileByJs(path)
		waitFor { fail.calls.isNotEmpty() }
		assertEquals(listOf<List<Any?>>(), done.calls)
		assertFalse(File(path).exists())
	}

	@Test
	fun sizeAndProbeReadTheDownload() {
		val path = downloaded()
		assertEquals(image.size.toString(), cache("size", value = path))
		// probe answers the file's first 64 bytes as lowercase hex.
		assertEquals(image.take(64).joinToString("") { "%02x".format(it) }, cache("probe", value = path))
	}

	@Test
	fun exportedImageIsSavedToTheGallery() {
		// Exporting with key png copies the download unchanged. save then adds it to the media
		// store under the exported file's name, with type image/png.
		val exported = cache("export", "png", downloaded())
		assertArrayEquals(image, File(exported).readBytes())
		assertEquals("", cache("save", value = exported))
		val resolver = activity.contentResolver
		resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE), "${MediaStore.Images.Media.DISPLAY_NAME}=?", arrayOf(File(exported).name), null)!!.use {
			assertTrue(it.moveToFirst())
			assertEquals("image/png", it.getString(1))
			val row = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getString(0)).build()
			assertArrayEquals(image, resolver.openInputStream(row)!!.use { input -> input.readBytes() })
		}
	}

	@Test
	fun storedEntriesAreSealedAndReadBack() {
		val id = cache("put", value = downloaded())
		// Ids are 32 lowercase hex characters, and list answers the one stored id.
		assertTrue(id.matches(Regex("[a-f0-9]{32}")))
		assertEquals(id, cache("list"))
		val sealed = File(store(), id).readBytes()
		// No 64-byte run of the stored entry equals the image's first 64 bytes, so the image is
		// not kept as is.
		assertFalse(sealed.toList().windowed(64).contains(image.take(64)))
		// get answers a path to a file holding the original bytes.
		assertArrayEquals(image, File(cache("get", id, "preview")).readBytes())
		assertEquals("", cache("remove", id))
		assertEquals("", cache("list"))
	}

	@Test
	fun manifestIsSealedAndReadBack() {
		cache("put", value = downloaded())
		val text = """{"albums":["家"]}"""
		assertEquals("", cache("save-manifest", value = text))
		assertEquals(text, cache("manifest"))
		// The manifest on disk differs from the text, and no .part file remains after saving.
		assertNotEquals(text, String(File(store(), "manifest").readBytes()))
		assertFalse(File(store(), "manifest.part").exists())
	}

	@Test
	fun dropAndLegacyRemoveFiles() {
		val path = downloaded()
		// drop deletes a downloaded file by its path.
		assertEquals("", cache("drop", value = path))
		assertFalse(File(path).exists())
		val legacy = File(UTSAndroid.convert2AbsFullPath("_doc/lanvodor-album-transfer"))
		// legacy deletes the old transfer folder under _doc, together with its contents.
		File(legacy, "ab".repeat(16)).apply { mkdirs() }.resolve("part").writeText("x")
		assertEquals("", cache("legacy"))
		assertFalse(legacy.exists())
	}

	@Test
	fun failuresGiveTheirCodes() {
		// get on an unknown id fails with missing.
		assertEquals("fail:missing", cache("get", "0".repeat(32)))
		val id = cache("put", value = downloaded())
		val entry = File(store(), id)
		// Changing one byte of a stored entry makes get fail with integrity.
		entry.writeBytes(entry.readBytes().also { it[20] = (it[20] + 1).toByte() })
		assertEquals("fail:integrity", cache("get", id))
		// size refuses a path in the cache folder that was never issued.
		assertEquals("fail:path", cache("size", value = File(activity.cacheDir, "ab".repeat(16) + ".jpg").path))
		val path = downloaded()
		// A second hard link raises the file's link count, and size then refuses even an issued
		// path.
		Files.createLink(File(activity.filesDir, "link").toPath(), File(path).toPath())
		assertEquals("fail:path", cache("size", value = path))
		// An operation name the function does not handle fails with unavailable.
		assertEquals("fail:unavailable", cache("rename", id))
	}
}
