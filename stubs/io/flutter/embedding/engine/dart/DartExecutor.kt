// Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart.DartExecutor): Flutter is the
// host program and is not served. Not the real thing: no Dart runs; the host (a test) plays the Dart
// side through send.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DartExecutor : BinaryMessenger {
    private class BackgroundQueue : BinaryMessenger.TaskQueue {
        val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "flutter-task-queue").apply { isDaemon = true }
        }
    }

    private class Registration(val handler: MethodChannel.MethodCallHandler, val queue: BackgroundQueue?)

    private val handlers = ConcurrentHashMap<String, Registration>()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun makeBackgroundTaskQueue(): BinaryMessenger.TaskQueue = BackgroundQueue()

    override fun setMessageHandler(
        channel: String,
        handler: MethodChannel.MethodCallHandler?,
        taskQueue: BinaryMessenger.TaskQueue?
    ) {
        if (handler == null) handlers.remove(channel)
        else handlers[channel] = Registration(handler, taskQueue as BackgroundQueue?)
    }

    /**
     * The host side: hands [call] to the handler of [channel] on its thread (its task queue's, else
     * the main looper's) and lets it answer through [result]. A channel without a handler answers
     * notImplemented at once, as Dart sees a missing plug-in.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val registration = handlers[channel] ?: return result.notImplemented()
        val task = Runnable { registration.handler.onMethodCall(call, result) }
        if (registration.queue != null) registration.queue.executor.execute(task)
        else mainHandler.post(task)
    }
}
