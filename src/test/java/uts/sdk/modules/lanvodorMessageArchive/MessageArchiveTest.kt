/*
 * Tests archiveOperationByJs, which takes an operation, a key and a value and answers through a
 * success or fail callback, flattened here to one string. Before each test it registers the
 * keystore provider and sets the uni activity. Text written under a key reads back, and a second
 * write replaces it. The single file kept under noBackupFilesDir does not hold the text as plain
 * bytes.
 */
package uts.sdk.modules.lanvodorMessageArchive

import android.app.Activity
import host.uts
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessageArchiveTest {
	private lateinit var activity: Activity

	@Before
	fun setUp() {
		AndroidKeyStore.install()
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.setUniActivity(activity)
	}

	// The success answer's value, or "fail:" and the code.
	private fun archive(operation: String, key: String, value: String = "") =
		uts { success, fail -> archiveOperationByJs(operation, key, value, success, fail) }.joinToString(":")

	@Test
	fun writeReadAndRemove() {
		assertEquals("", archive("write", "chat", "你好 hi"))
		assertEquals("你好 hi", archive("read", "chat"))
		assertEquals("", archive("write", "chat", "second"))
		assertEquals("second", archive("read", "chat"))
		// Two writes to one key leave a single stored file.
		val stored = File(activity.noBackupFilesDir, "lanvodor-chat-v1").listFiles()!!.single()
		// ISO-8859-1 maps each byte to one character, so the search runs over the raw bytes.
		assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains("second"))
		assertEquals("", archive("remove", "chat"))
		// Reading a removed key answers an empty string rather than failing.
		assertEquals("", archive("read", "chat"))
	}

	@Test
	fun failuresGiveTheirCodes() {
		// An operation the function does not handle fails with storage-unavailable.
		assertEquals("fail:storage-unavailable", archive("append", "chat", "x"))
		// Without an activity there is no app context, and read then fails with unavailable.
		UTSAndroid.setUniActivity(null)
		assertEquals("fail:unavailable", archive("read", "chat"))
	}
}
