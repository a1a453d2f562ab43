/*
 * Serves a Flutter method channel that runs image inpainting with a TfliteInpainter engine.
 * onMethodCall routes calls by name: initialize and terminate create or close the shared engine,
 * and inpaint decodes the image and mask bytes, runs the model under the plug-in's lock, turns the
 * first output into a bitmap and replies with JPEG bytes. Every method that touches the engine
 * field synchronizes on the plug-in instance.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import inpaint.TfliteInpainter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class InpaintPlugin : FlutterPlugin, MethodCallHandler {
    private val tag = "InpaintPlugin"
    var engine: TfliteInpainter? = null
    private var context: Context ?= null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // With the task queue, Flutter delivers this channel's calls off the platform main thread,
        // so the synchronized handlers can block without freezing the UI.
        val taskQueue = binding.binaryMessenger.makeBackgroundTaskQueue()
        // initial methodChannel
        val channel = MethodChannel(binding.binaryMessenger, "com.caltabex.removeobjects/inpaint", StandardMethodCodec.INSTANCE, taskQueue)
        channel.setMethodCallHandler(this)

        // The application context is kept for building engines later; until it is set, initialize
        // replies false.
        context = binding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" ->  {
                initialize(call, result)
            }

            "inpaint" -> {
                inpaint(call, result)
            }

            "terminate" -> {
                terminate(call, result)
            }

            else -> result.notImplemented()
        }
    }

    @Synchronized
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        engine?.close()
        engine = null
    }

    /**
     * Replies false if no context has been attached yet. Otherwise it builds a new engine on every
     * call, closing the one before.
     */
    @Synchronized
    fun initialize(call: MethodCall, result: MethodChannel.Result) {
        if (context == null) {
            result.success(false)
            return
        }

        engine?.close()
        engine = context?.let { TfliteInpainter(it) }
        result.success(true)
    }

    /**
     * A missing argument is answered at once with an error; otherwise the method returns
     * immediately and the reply is sent later from a Default-dispatcher coroutine.
     */
    fun inpaint(call: MethodCall, result: MethodChannel.Result) {
        val imageBytes = call.argument<ByteArray>("image")
        val maskBytes = call.argument<ByteArray>("mask")

        val isArgumentReady = imageBytes != null && maskBytes != null

        if (!isArgumentReady) {
            result.error("404", "Can't read argument image: ${imageBytes == null}, mask: ${maskBytes == null}, ", null)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            // The engine is used under the plug-in's lock, so "initialize", "terminate" and other
            // inpaint calls wait until this run is done.
            val outputs = synchronized(this@InpaintPlugin) {
                // Initial engine
                if (engine == null) {
                    // The engine is created lazily when inpaint comes before initialize or after
                    // terminate.
                    engine = context?.let { TfliteInpainter(it) }
                }

                val srcImageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes!!.count())

                val srcMaskBitmap = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes!!.count())
                // On a decode failure the error is sent and the coroutine ends; leaving the
                // synchronized block this way still releases the lock.
                if (srcImageBitmap == null || srcMaskBitmap == null) {
                    result.error("404", "Can't decode image: ${srcImageBitmap == null}, mask: ${srcMaskBitmap == null}", null)
                    return@launch
                }

                // RunModel
                engine!!.runModel(srcImageBitmap, srcMaskBitmap)
            }

            val dstMaskBitmap = outputs[0]
            val data = dstMaskBitmap.floatArray
            val shape = dstMaskBitmap.shape
            // shape is read as batch, height, width, channels: a 1x512x512x3 output gives 262144
            // pixels built from 786432 floats.
            val pixels = IntArray(shape[1] * shape[2])

            // Pack consecutive RGB float triples into ARGB pixels
            var j = 0
            var p = 0

            while (j < data.size) {
                // Each pass consumes three floats as red, green and blue with full alpha; the
                // float overload of Color.argb expects components from 0 to 1.
                pixels[p++] = Color.argb(1.0f, data[j++], data[j++], data[j++])
            }
            val rawBitmap = Bitmap.createBitmap(pixels, shape[2], shape[1], Bitmap.Config.ARGB_8888)

            CoroutineScope(Dispatchers.Default).launch {
                // A JPEG copy is written to the app's external Pictures folder in a separate
                // coroutine, so the reply below does not wait for the file.
                val file = File.createTempFile("result_inpaint_lama", ".jpg", context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                FileOutputStream(file).use { fos ->
                    rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }

            // Convert to byte array
            val byteArrayOutputStream = ByteArrayOutputStream()
            rawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray: ByteArray = byteArrayOutputStream.toByteArray()

            byteArrayOutputStream.use {
                result.success(mapOf("result" to byteArray))
            }
        }
    }

    @Synchronized
    fun terminate(call: MethodCall, result: MethodChannel.Result) {
        engine?.close()
        engine = null
        result.success(true)
    }

}
