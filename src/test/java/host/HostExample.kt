/*
 * The start: plays the uni-app runtime's part for the plug-in under Robolectric, the Android host,
 * and prints each callback's result as the runtime receives it. No test: run it with
 * mvn -q test -Dtest=HostExample
 */
package host

import android.Manifest
import android.app.Activity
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
import java.net.InetSocketAddress

/**
 * Runs the plug-in's JS methods and UTS functions in the order an app would use them and prints
 * each answer; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	// Calls a JS method of the module and prints its answer.
	private fun js(name: String, method: (JSONObject, UniJSCallback) -> Unit, vararg options: Pair<String, Any>) =
		answer(method, JSONObject(mapOf(*options))).also { println("$name -> $it") }

	// Calls a UTS function with its two JS callbacks and prints the answer.
	private fun uts(name: String, function: (UTSCallback, UTSCallback) -> Unit) = host.uts(function).also { println("$name -> $it") }.first()

	@Test
	fun run() {
		// Registers the keystore provider first, as the album cache and archive tests also do
		// before their calls.
		AndroidKeyStore.install()
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		// For the activity's default target, READ_EXTERNAL_STORAGE is the permission libraryStatus
		// reports, so granting it lets listPhotos read the media store.
		shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
		// UTS functions find the app through UTSAndroid, so the activity is set there as well as
		// on the module.
		UTSAndroid.setUniActivity(activity)
		val album = UFAlbumResources()
		album.mUniSDKInstance = UniSDKInstance(activity)

		val jpeg = jpeg()
		// Both images get the same bucket id, so they fall in a single album.
		repeat(2) { insertImage(activity, jpeg, "DCIM/Camera".hashCode().toString()) }

		js("libraryStatus", album::libraryStatus)
		val photos = js("listPhotos", album::listPhotos, "offset" to 0).getJSONArray("photos")
		// The first listed photo is copied out, its token is released next, and closeLibrary then
		// removes the thumbnails.
		val photo = js("readPhoto", album::readPhoto, "id" to photos.getJSONObject(0).getString("id"))
		js("release", album::release, "token" to photo.getString("token"))
		js("closeLibrary", album::closeLibrary)

		// Port 0 lets the system pick a free port, which is read back from server.address when
		// building the URL.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/photo.jpg") { exchange ->
			exchange.sendResponseHeaders(200, jpeg.size.toLong())
			exchange.responseBody.use { it.write(jpeg) }
		}
		server.start()
		try {
			// destination issues a preview path. The download fills it, put stores it and returns
			// an id, and get with that id hands back a file.
			val path = uts("destination") { success, fail -> albumCacheOperationByJs("destination", "preview", "", success, fail) } as String
			val url = "http://127.0.0.1:${server.address.port}/photo.jpg"
			// The last argument caps the body size, and the 16 by 16 JPEG is far below it.
			uts("downloadAlbumFile") { done, fail -> downloadAlbumFileByJs(url, "Bearer example", path, 10000000, done, fail) }
			val id = uts("put") { success, fail -> albumCacheOperationByJs("put", "", path, success, fail) } as String
			uts("list") { success, fail -> albumCacheOperationByJs("list", "", "", success, fail) }
			uts("get") { success, fail -> albumCacheOperationByJs("get", id, "preview", success, fail) }
		} finally {
			server.stop(0)
		}

		// The archive read answers the text just written under key chat.
		uts("archive write") { success, fail -> archiveOperationByJs("write", "chat", "hello", success, fail) }
		uts("archive read") { success, fail -> archiveOperationByJs("read", "chat", "", success, fail) }
	}
}
