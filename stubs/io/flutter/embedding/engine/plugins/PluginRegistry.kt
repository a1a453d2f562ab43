// Stand-in for Flutter's embedding (io.flutter.embedding.engine.plugins.PluginRegistry): Flutter is
// the host program and is not served. Not the real thing; only add.
package io.flutter.embedding.engine.plugins

interface PluginRegistry {
    /** Attaches [plugin] to the engine; a second plug-in of the same class is ignored, as in Flutter. */
    fun add(plugin: FlutterPlugin)
}
