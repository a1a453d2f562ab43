package com.caltabex.removeobjects

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/** One answer of a channel, as the Dart side sees it. */
sealed class Answer {
    data class Success(val value: Any?) : Answer()
    data class Error(val code: String, val message: String?, val details: Any?) : Answer()
    data object NotImplemented : Answer()
    data object NoAnswer : Answer()
}

/**
 * Plays the Dart side: starts [MainActivity] under Robolectric and sends method calls through its
 * engine. Make it inside a Robolectric test, and call from the test's (main) thread.
 */
class Host {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Sends [method] with [args] to channel "com.caltabex.removeobjects/[channel]" (a name with a
     * "/" is taken as it is) and idles the main looper until the answer comes, or [timeoutMs] has
     * passed ([Answer.NoAnswer]). Only the first answer counts.
     */
    fun call(channel: String, method: String, args: Any?, timeoutMs: Long = 60000): Answer {
        val name = if ("/" in channel) channel else "com.caltabex.removeobjects/$channel"
        val answer = AtomicReference<Answer?>()
        activity.flutterEngine!!.dartExecutor.send(name, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer.compareAndSet(null, Answer.Success(result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer.compareAndSet(null, Answer.Error(errorCode, errorMessage, errorDetails))
            }

            override fun notImplemented() {
                answer.compareAndSet(null, Answer.NotImplemented)
            }
        })
        val deadline = System.currentTimeMillis() + timeoutMs
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answer.get() == null) Thread.sleep(5)
        }
        return answer.get() ?: Answer.NoAnswer
    }
}
