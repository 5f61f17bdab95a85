/*
 * The start: plays the uni-app runtime's part for the plug-in under Robolectric, the Android host,
 * and prints each callback's result as the runtime receives it. No test: run it with
 * mvn -q test -Dtest=HostExample
 */
package host

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import com.alibaba.fastjson.JSONObject
import com.lanvodor.album.UFAlbumResources
import com.sun.net.httpserver.HttpServer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore
import uts.sdk.modules.lanvodorAlbumCache.albumCacheOperationByJs
import uts.sdk.modules.lanvodorAlbumCache.downloadAlbumFileByJs
import uts.sdk.modules.lanvodorMessageArchive.archiveOperationByJs
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HostExample {
	// Calls a JS method of the module and prints its answer.
	private fun js(name: String, method: (JSONObject, UniJSCallback) -> Unit, vararg options: Pair<String, Any>): JSONObject {
		var answer: JSONObject? = null
		method(JSONObject(mapOf(*options))) { answer = it as JSONObject }
		waitFor { answer != null }
		println("$name -> $answer")
		return answer!!
	}

	// Calls a UTS function with its two JS callbacks and prints the answer.
	private fun uts(name: String, function: (UTSCallback, UTSCallback) -> Unit) = host.uts(function).also { println("$name -> $it") }.first()

	@Test
	fun run() {
		AndroidKeyStore.install()
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
		UTSAndroid.setUniActivity(activity)
		val album = UFAlbumResources()
		album.mUniSDKInstance = UniSDKInstance(activity)

		val jpeg = ByteArrayOutputStream().also {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
		}.toByteArray()
		repeat(2) { index ->
			val values = ContentValues().apply {
				put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_$index.jpg")
				put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
				put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")
				// A device derives the bucket from the folder; Robolectric's media store keeps what it is given.
				put(MediaStore.Images.Media.BUCKET_ID, "DCIM/Camera".hashCode().toString())
			}
			val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
			activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
		}

		js("libraryStatus", album::libraryStatus)
		val photos = js("listPhotos", album::listPhotos, "offset" to 0).getJSONArray("photos")
		val photo = js("readPhoto", album::readPhoto, "id" to photos.getJSONObject(0).getString("id"))
		js("release", album::release, "token" to photo.getString("token"))
		js("closeLibrary", album::closeLibrary)

		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/photo.jpg") { exchange ->
			exchange.sendResponseHeaders(200, jpeg.size.toLong())
			exchange.responseBody.use { it.write(jpeg) }
		}
		server.start()
		try {
			val path = uts("destination") { success, fail -> albumCacheOperationByJs("destination", "preview", "", success, fail) } as String
			val url = "http://127.0.0.1:${server.address.port}/photo.jpg"
			uts("downloadAlbumFile") { done, fail -> downloadAlbumFileByJs(url, "Bearer example", path, 10000000, done, fail) }
			val id = uts("put") { success, fail -> albumCacheOperationByJs("put", "", path, success, fail) } as String
			uts("list") { success, fail -> albumCacheOperationByJs("list", "", "", success, fail) }
			uts("get") { success, fail -> albumCacheOperationByJs("get", id, "preview", success, fail) }
		} finally {
			server.stop(0)
		}

		uts("archive write") { success, fail -> archiveOperationByJs("write", "chat", "hello", success, fail) }
		uts("archive read") { success, fail -> archiveOperationByJs("read", "chat", "", success, fail) }
	}
}
