package host

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.UTSCallback
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

// Lets background work finish and runs what it posts to the main looper, until condition holds.
fun waitFor(condition: () -> Boolean) {
	val deadline = System.currentTimeMillis() + 10000
	while (!condition()) {
		check(System.currentTimeMillis() < deadline) { "timed out" }
		Thread.sleep(5)
		shadowOf(Looper.getMainLooper()).idle()
	}
}

// A JS function as the runtime hands it in: records the arguments of each call.
class Answers : UTSCallback() {
	val calls = mutableListOf<List<Any?>>()

	override fun invoke(vararg args: Any?) {
		calls += args.toList()
	}
}

// Calls a UTS function with a success and a fail callback and waits for one: the success's
// arguments, or "fail" and fail's.
fun uts(function: (UTSCallback, UTSCallback) -> Unit): List<Any?> {
	val success = Answers()
	val fail = Answers()
	function(success, fail)
	waitFor { success.calls.size + fail.calls.size > 0 }
	return success.calls.singleOrNull() ?: listOf("fail") + fail.calls.single()
}

// Calls a JS method of a module; the list fills with its answers as they arrive.
fun call(method: (JSONObject, UniJSCallback) -> Unit, options: JSONObject = JSONObject()): MutableList<JSONObject> {
	val answers = mutableListOf<JSONObject>()
	method(options) { answers += it as JSONObject }
	return answers
}

// Calls a JS method of a module and waits for its one answer.
fun answer(method: (JSONObject, UniJSCallback) -> Unit, options: JSONObject = JSONObject()): JSONObject {
	val answers = call(method, options)
	waitFor { answers.isNotEmpty() }
	return answers.single()
}

// A small red JPEG.
fun jpeg(): ByteArray = ByteArrayOutputStream().also {
	Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

// Puts an image into the media store under DCIM/Camera. A device derives the bucket id from the
// folder; Robolectric's media store keeps the one it is given.
fun insertImage(context: Context, bytes: ByteArray, bucket: String): Uri {
	val values = ContentValues().apply {
		put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg")
		put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
		put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")
		put(MediaStore.Images.Media.BUCKET_ID, bucket)
	}
	val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
	context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
	return uri
}
