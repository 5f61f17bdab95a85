package host

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.robolectric.Shadows.shadowOf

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
