/*
 * Exposes Android SharedPreferences to Flutter over a method channel; each call names the
 * preferences file and the key, plus the value for writes. Writes go through an editor whose apply
 * commits asynchronously, and they echo the value back. Reads go through the three getter methods,
 * which return null when the context is missing or the stored type differs. The context is set
 * when the plugin attaches to the engine.
 */
package app.channel

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

class SharedPreferencesPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(
            binding.binaryMessenger,
            "com.caltabex.removeobjects/shared_preferences",
            StandardMethodCodec.INSTANCE
        )
            .setMethodCallHandler(this)
        // Used by both the editors and the getters. It is not cleared, since onDetachedFromEngine
        // does nothing.
        context = binding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setString" -> {
                // All three arguments are required. A missing one throws NullPointerException here
                // instead of returning a channel error.
                val value = call.argument<String>("value")!!
                val key = call.argument<String>("key")!!
                val fileName = call.argument<String>("file")!!

                // Without a context nothing is written, yet success is still returned.
                val editor = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.edit()
                editor?.putString(key, value)
                editor?.apply()

                result.success(value)
            }

            "setInt" -> {
                // The value is stored with putLong, so it is read back by getInt, which uses
                // getLong.
                val value = call.argument<Long>("value")!!
                val key = call.argument<String>("key")!!
                val fileName = call.argument<String>("file")!!

                val editor = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.edit()
                editor?.putLong(key, value)
                editor?.apply()

                result.success(value)
            }

            "setBool" -> {
                val value = call.argument<Boolean>("value")!!
                val key = call.argument<String>("key")!!
                val fileName = call.argument<String>("file")!!

                val editor = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.edit()
                editor?.putBoolean(key, value)
                editor?.apply()

                result.success(value)
            }

            "getString" -> {
                val key = call.argument<String>("key")
                val fileName = call.argument<String>("file")

                // A missing key or file name is answered with null, not an error.
                if (key == null) {
                    result.success(null)
                } else if (fileName == null) {
                    result.success(null)
                } else {
                    result.success(getString(fileName, key))
                }
            }

            "getInt" -> {
                val key = call.argument<String>("key")
                val fileName = call.argument<String>("file")

                if (key == null) {
                    result.success(null)
                } else if (fileName == null) {
                    result.success(null)
                } else {
                    result.success(getInt(fileName, key))
                }
            }

            "getBool" -> {
                val key = call.argument<String>("key")
                val fileName = call.argument<String>("file")
                // defVal falls back to false when it is not sent. It is what getBool returns for
                // an absent key.
                val defVal = call.argument<Boolean>("defVal") ?: false

                if (key == null) {
                    result.success(null)
                } else if (fileName == null) {
                    result.success(null)
                } else {
                    result.success(getBool(fileName, key, defVal))
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns null when the key is absent, when the context is missing, or when the stored value
     * is not a String; the ClassCastException is swallowed.
     */
    fun getString(fileName: String, key: String): String? {
        var value: String? = null
        try {
            value = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.getString(key, null)
        } catch (e: ClassCastException) {
        }
        return value
    }

    /**
     * Unlike getString, an absent key gives 0 rather than null. Null comes only from a missing
     * context or from a stored value that is not a long.
     */
    fun getInt(fileName: String, key: String): Long? {
        var value: Long? = null
        try {
            value = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.getLong(key, 0)
        } catch (e: ClassCastException) {
        }
        return value
    }

    fun getBool(fileName: String, key: String, defVal: Boolean): Boolean? {
        var value: Boolean? = null
        try {
            value = context?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.getBoolean(key, defVal)
        } catch (e: ClassCastException) {
        }
        return value
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
