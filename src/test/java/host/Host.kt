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
