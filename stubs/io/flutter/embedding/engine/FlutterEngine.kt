// Stand-in for Flutter's embedding (io.flutter.embedding.engine.FlutterEngine): Flutter is the host
// program and is not served. Not the real thing: it holds the messenger and the plug-ins, no Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    private val applicationContext: Context = context.applicationContext

    val dartExecutor = DartExecutor()

    val plugins: PluginRegistry = object : PluginRegistry {
        private val added = mutableMapOf<Class<*>, FlutterPlugin>()

        override fun add(plugin: FlutterPlugin) {
            if (added.containsKey(plugin.javaClass)) return
            added[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor))
        }
    }
}
