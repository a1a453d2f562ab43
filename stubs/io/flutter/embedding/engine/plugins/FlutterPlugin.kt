// Stand-in for Flutter's embedding (io.flutter.embedding.engine.plugins.FlutterPlugin): Flutter is the
// host program and is not served. Not the real thing; only the members the plug-ins call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger
    )
}
