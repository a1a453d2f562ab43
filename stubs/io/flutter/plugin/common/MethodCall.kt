// Stand-in for Flutter's embedding (io.flutter.plugin.common.MethodCall): Flutter is the host program
// and is not served. Not the real thing; only the members the plug-ins call.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map; null when absent or no arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? {
        if (arguments == null) return null
        if (arguments is Map<*, *>) return arguments[key] as T?
        throw ClassCastException()
    }
}
