// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodChannel): Flutter is the host
// program and is not served. Not the real thing; only the members the plug-ins call.
package io.flutter.plugin.common

import android.util.Log

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    @Suppress("unused") private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
    private val taskQueue: BinaryMessenger.TaskQueue? = null
) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /**
     * Registers [handler] for this channel. As in Flutter, a RuntimeException thrown by the handler
     * answers the error "error" with the exception's message and its stack trace as details.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let {
                MethodCallHandler { call, result ->
                    try {
                        it.onMethodCall(call, result)
                    } catch (e: RuntimeException) {
                        Log.e("MethodChannel#$name", "Failed to handle method call", e)
                        result.error("error", e.message, Log.getStackTraceString(e))
                    }
                }
            },
            taskQueue
        )
    }
}
