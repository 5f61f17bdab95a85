/*
 * Checks the UFAlbumResources module under Robolectric by calling its JS methods through the
 * helpers answer and call, which collect each JSONObject a method passes to its callback. Photos
 * are put into Robolectric's media store with insertImage. They are listed in pages with
 * thumbnails, copied out by readPhoto or the document picker, and removed by release, cancel,
 * closeLibrary or onActivityDestroy. Picker flows run in two steps: the module starts an activity
 * for a result, and the test feeds that result back through onActivityResult using the request
 * code found on the shadow activity. Work off the main thread is awaited with waitFor, which also
 * drains the main looper.
 */
package com.lanvodor.album

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import com.alibaba.fastjson.JSONObject
import host.answer
import host.call
import host.insertImage
import host.jpeg
import host.waitFor
import io.dcloud.feature.uniapp.UniSDKInstance
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class UFAlbumResourcesTest {
	private lateinit var activity: Activity
	private lateinit var module: UFAlbumResources
	/**
	 * One JPEG built per test instance; every inserted photo, and every copy it is compared with,
	 * holds these bytes.
	 */
	private val jpeg = jpeg()

	@Before
	fun setUp() {
		// A fresh activity per test means granted permissions, cache files and started activities
		// never carry over from another test.
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		module = UFAlbumResources()
		// The module reaches its page's context through mUniSDKInstance, so this must be set
		// before any method is called.
		module.mUniSDKInstance = UniSDKInstance(activity)
	}

	private fun insert(bucket: String) = insertImage(activity, jpeg, bucket)

	private fun options(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

	/**
	 * Names of the per-token copy folders in the cache folder; readPhoto names its folder with
	 * this prefix and the token it answers, as the read test checks.
	 */
	private fun copies() = activity.cacheDir.list()!!.filter { it.startsWith("lanvodor-album-") }

	/**
	 * Answers carry file URIs, and their path part locates the file on disk.
	 */
	private fun fileOf(uri: String) = File(Uri.parse(uri).path!!)

	@Test
	fun libraryStatusReportsThePermissionBeforeAndAfterItIsGranted() {
		val before = answer(module::libraryStatus)
		assertEquals(false, before["granted"])
		assertEquals(false, before["limited"])
		assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), before["permissions"])
		// Robolectric runs at SDK 35 here, with the activity's default target, and for that target
		// only READ_EXTERNAL_STORAGE is asked for.
		assertEquals(35, before["sdk"])
		assertEquals(activity.applicationInfo.targetSdkVersion, before["target"])
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
		assertEquals(true, answer(module::libraryStatus)["granted"])
	}

	@Test
	fun libraryStatusOnTargetsFrom34AsksForMediaAndReportsPartialAccessAsLimited() {
		// With target 35 the media permissions are asked for instead. Holding only the
		// user-selected one counts as granted but limited, and adding READ_MEDIA_IMAGES clears
		// limited.
		activity.applicationInfo.targetSdkVersion = 35
		shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
		val partial = answer(module::libraryStatus)
		assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"), partial["permissions"])
		assertEquals(true, partial["granted"])
		assertEquals(true, partial["limited"])
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
		assertEquals(false, answer(module::libraryStatus)["limited"])
	}

	@Test
	fun listPhotosPagesItemsWithThumbnailsAndFiltersByAlbum() {
		val first = insert("7")
		// 61 images in all: the first page holds 60 and reports more. The single item at offset 60
		// is the first insert, so the listing is expected newest first.
		repeat(60) { insert("8") }
		val page = answer(module::listPhotos, options("offset" to 0))
		assertEquals(true, page["more"])
		val photos = page.getJSONArray("photos")
		assertEquals(60, photos.size)
		val item = photos.getJSONObject(0)
		assertEquals("8", item["album"])
		val thumbnail = fileOf(item.getString("thumbnail"))
		assertTrue(thumbnail.parentFile!!.name.startsWith("lanvodor-thumbnails-"))
		// A JPEG file starts with byte 0xFF, so the thumbnail holds image data.
		assertEquals(0xFF.toByte(), thumbnail.readBytes()[0])
		// Only the first page carries albums, mapping each bucket id to a name; the page at offset
		// 60 has no albums key.
		val albums = page.getJSONArray("albums").associate { (it as JSONObject)["id"] to it["name"] }
		assertEquals(setOf("7", "8"), albums.keys)
		assertNotNull(item["albumName"])
		assertEquals(albums["8"], item["albumName"])

		val last = answer(module::listPhotos, options("offset" to 60))
		assertEquals(false, last["more"])
		assertEquals(ContentUris.parseId(first).toString(), last.getJSONArray("photos").getJSONObject(0)["id"])
		assertFalse(last.containsKey("albums"))

		// The album option filters by bucket id, so only the one image in bucket 7 comes back.
		val album = answer(module::listPhotos, options("offset" to 0, "album" to "7")).getJSONArray("photos")
		assertEquals(listOf(ContentUris.parseId(first).toString()), album.map { (it as JSONObject)["id"] })
	}

	@Test
	fun closeLibraryRemovesTheThumbnailFolderAndTheNextListingMakesANewOne() {
		insert("1")
		// The thumbnail folder is read from the first photo's URI before and after closeLibrary.
		// The second listing must create a new folder because closeLibrary deleted the first.
		val before = fileOf(answer(module::listPhotos).getJSONArray("photos").getJSONObject(0).getString("thumbnail")).parentFile!!
		assertEquals(true, answer(module::closeLibrary)["ok"])
		val after = fileOf(answer(module::listPhotos).getJSONArray("photos").getJSONObject(0).getString("thumbnail")).parentFile!!
		assertFalse(before.exists())
		assertNotEquals(before, after)
	}

	@Test
	fun readPhotoCopiesTheOriginalAndReleaseRemovesIt() {
		val id = ContentUris.parseId(insert("1")).toString()
		val read = answer(module::readPhoto, options("id" to id))
		val photo = fileOf(read.getString("photo"))
		assertArrayEquals(jpeg, photo.readBytes())
		assertEquals("lanvodor-album-" + read["token"], photo.parentFile!!.name)
		// release deletes the copy folder off the main thread, so the test polls until it is gone.
		assertEquals(true, answer(module::release, options("token" to read["token"]!!))["ok"])
		waitFor { !photo.parentFile!!.exists() }
	}

	@Test
	fun pickCopiesTheChosenDocument() {
		val chosen = insert("1")
		// pick answers only after the chosen document is copied; until onActivityResult is fed,
		// the list stays empty.
		val answers = call(module::pick)
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
		module.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(chosen))
		waitFor { answers.isNotEmpty() }
		assertArrayEquals(jpeg, fileOf(answers.single().getString("photo")).readBytes())
		// Exactly one copy folder exists, and it is named by the token in the answer.
		assertEquals(listOf("lanvodor-album-" + answers.single()["token"]), copies())
	}

	@Test
	fun exportFileWritesThePrivateFileToTheChosenDocument() {
		val source = File(activity.filesDir, "bundle.zip").apply { writeBytes(jpeg) }
		val target = File(activity.cacheDir, "chosen.zip")
		// The data folder is named through a link, as /data/user/0 is on a device.
		val data = File(activity.applicationInfo.dataDir)
		activity.applicationInfo.dataDir = Files.createSymbolicLink(data.resolveSibling("user-0").toPath(), data.toPath()).toString()
		// The source is passed as a file URI, and the name tries to climb a folder; the picker's
		// suggested title keeps only the last path part.
		val answers = call(module::exportFile, options("path" to Uri.fromFile(source).toString(), "name" to "../bundle.zip"))
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals("bundle.zip", started.intent.getStringExtra(Intent.EXTRA_TITLE))
		// The chosen document is a plain file URI here, and the export writes the private file's
		// bytes into it.
		module.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
		waitFor { answers.isNotEmpty() }
		assertEquals(true, answers.single()["ok"])
		assertArrayEquals(jpeg, target.readBytes())
	}

	@Test
	fun cancelAnswersThePendingReadAndDropsItsLateCopy() {
		val answers = call(module::readPhoto, options("id" to ContentUris.parseId(insert("1")).toString()))
		assertEquals(true, answer(module::cancel)["ok"])
		// listPhotos runs on the worker after the copy, so its answer comes after the copy's.
		answer(module::listPhotos)
		// The only answer is the cancellation; the read's own success never follows it.
		assertEquals(listOf(JSONObject(mapOf("cancelled" to true))), answers)
		// The copy that finished after cancel has been deleted, so no copy folder remains.
		assertEquals(listOf<String>(), copies())
	}

	@Test
	fun onActivityDestroyRemovesCopiesAndThumbnails() {
		insert("1")
		// One readPhoto copy and one thumbnail folder exist before destroy, and both must vanish
		// afterwards.
		val read = answer(module::readPhoto, options("id" to ContentUris.parseId(insert("1")).toString()))
		val thumbnails = fileOf(answer(module::listPhotos).getJSONArray("photos").getJSONObject(0).getString("thumbnail")).parentFile!!
		module.onActivityDestroy()
		waitFor { !thumbnails.exists() && !fileOf(read.getString("photo")).parentFile!!.exists() }
	}

	@Test
	fun readPhotoRefusesInvalidIds() {
		// A non-digit id and one larger than Long.MAX_VALUE both give the same refusal message.
		for (id in listOf("12a", "9999999999999999999")) {
			assertEquals("照片标识无效", answer(module::readPhoto, options("id" to id))["message"])
		}
	}

	@Test
	fun aSecondOperationIsRefusedWhileOneIsPending() {
		// This pick stays pending because no activity result is ever fed back.
		val first = call(module::pick)
		val path = File(activity.filesDir, "bundle.zip").apply { writeBytes(jpeg) }.path
		assertEquals("已有原件操作进行中", answer(module::pick)["message"])
		assertEquals("已有原件操作进行中", answer(module::readPhoto, options("id" to "1"))["message"])
		// While that pick waits, pick, readPhoto and exportFile each answer the busy message at
		// once, and the pending pick gets no answer.
		assertEquals("已有原件操作进行中", answer(module::exportFile, options("path" to path, "name" to "a.zip"))["message"])
		assertEquals(listOf<JSONObject>(), first)
	}

	@Test
	fun exportFileRefusesPathsOutsideTheAppsFolders() {
		File(activity.applicationInfo.dataDir).resolveSibling("outside.zip").writeBytes(jpeg)
		// Two levels above the files folder lies outside the app's data folder. That path and a
		// file that does not exist are both refused with the same message.
		val escape = File(activity.filesDir, "../../outside.zip").path
		for (path in listOf(escape, File(activity.filesDir, "missing.zip").path)) {
			assertEquals("原件包路径无效", answer(module::exportFile, options("path" to path, "name" to "a.zip"))["message"])
		}
		// A refused export never opens the picker.
		assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
	}

	@Test
	fun aCancelledPickerResultAnswersCancelled() {
		val answers = call(module::pick)
		// A cancelled result with no data intent answers cancelled, and nothing else.
		module.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
		assertEquals(listOf(JSONObject(mapOf("cancelled" to true))), answers)
	}
}
