// Stand-in for Flutter's embedding (io.flutter.plugin.common.BinaryMessenger): Flutter is the host
// program and is not served. Not the real thing: no bytes cross it, the host hands MethodCall
// objects to the registered handler directly.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Marks the background thread a handler runs on. */
    interface TaskQueue

    fun makeBackgroundTaskQueue(): TaskQueue

    /**
     * Registers [handler] for [channel] (null removes it). It runs on [taskQueue]'s thread, or on
     * the main thread when [taskQueue] is null.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?, taskQueue: TaskQueue?)
}
