/*
 * Serves a second Flutter method channel that inpaints with a PytorchInpainter engine and lets a
 * running request be cancelled. inpaint decodes both inputs, scales them to 512x512 and starts the
 * engine under the plug-in's lock, then waits for either its result or its error callback and
 * replies with JPEG bytes. The engine is shared with initialize, terminate and detach, which also
 * lock the plug-in, while the job field ties the latest inpaint coroutine to cancel.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import inpaint.PytorchInpainter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StandardMethodCodec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class TorchInpaintPlugin: FlutterPlugin, MethodCallHandler {
    private val tag = "InpaintPlugin"
    private var engine: PytorchInpainter? = null
    private var context: Context? = null
    private var job: Job ?= null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // Calls on this channel are delivered on a background task queue rather than the platform
        // main thread.
        val taskQueue = binding.binaryMessenger.makeBackgroundTaskQueue()
        // initial methodChannel
        val channel = MethodChannel(
            binding.binaryMessenger,
            "com.caltabex.removeobjects/inpaint_torch_script",
            StandardMethodCodec.INSTANCE,
            taskQueue
        )
        channel.setMethodCallHandler(this)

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

            "cancel" -> {
                cancel(call, result)
            }
            "terminate" -> {
                terminate(call, result)
            }
            else -> result.notImplemented()
        }
    }

    @Synchronized
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Locked so the engine is not released while an inpaint call is starting it.
        engine?.release()
        engine = null
    }

    @Synchronized
    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        if (context == null) {
            result.success(false)
            return
        }
        if (engine != null) {
            result.success(true)
            return
        }

        engine = context?.let {
            val inpainter = PytorchInpainter(it)
            result.success(true)
            inpainter
        }
    }

    private fun inpaint(call: MethodCall, result: MethodChannel.Result) {
        // Only the latest launch is stored in job, so cancel reaches the most recent inpaint;
        // arguments are read inside the coroutine, so even a missing argument is answered from it.
        job = CoroutineScope(Dispatchers.Default).launch {
            val imageBytes = call.argument<ByteArray>("image")
            val maskBytes = call.argument<ByteArray>("mask")

            val isArgumentReady = imageBytes != null && maskBytes != null

            if (!isArgumentReady) {
                result.error(
                    "404",
                    "Can't read argument image: ${imageBytes == null}, mask: ${maskBytes == null}, ",
                    null
                )
                return@launch
            }

            // Each callback completes its own deferred, so the select below can wait on whichever
            // one the engine calls.
            val completeBitmap = CompletableDeferred<Bitmap?>()
            val completeError = CompletableDeferred<Exception>()

            // The engine is taken and started under the plug-in's lock, so "initialize" and
            // "terminate" cannot replace or release it in between.
            synchronized(this@TorchInpaintPlugin) {
                // Initial engine
                if (engine == null) {
                    engine = context?.let { PytorchInpainter(it) }
                }

                var imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes!!.count())
                    ?: return@launch result.error("404", "Can't decode image", null)
                // Both inputs are stretched to 512x512 whatever their aspect ratio, so a 1024x768
                // photo loses its 4:3 shape before reaching the engine.
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 512, 512, true)

                var maskBitmap = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes!!.count())
                    ?: return@launch result.error("404", "Can't decode mask", null)
                maskBitmap = Bitmap.createScaledBitmap(maskBitmap, 512, 512, true)

                // The lock covers only starting the engine; the wait for its callbacks happens
                // after the block.
                engine?.inpaint(
                        imageBitmap, maskBitmap,
                        onResult = {
                            completeBitmap.complete(it)
                        },
                        onError = {
                            completeError.complete(it)
                        }
                )
            }

            // Whichever callback fires first decides the result; an error yields null. A "cancel"
            // during the wait answers this call with an error before the coroutine ends.
            val finalImageBitmap = try {
                select<Bitmap?> {
                    completeBitmap.onAwait { it }
                    completeError.onAwait { null }
                }
            } catch (e: CancellationException) {
                result.error("404", "Inpaint cancelled", null)
                // Rethrowing keeps the coroutine cancelled instead of letting it continue to the
                // success path.
                throw e
            }

            if (finalImageBitmap == null) {
                result.error("404", "Inpaint null", null)
                return@launch
            }

            // The file copy runs in its own scope, not as a child of job, so cancel does not stop
            // it once it has started.
            CoroutineScope(Dispatchers.Default).launch {
                val file = File.createTempFile("result_inpaint_lama", ".jpg", context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                FileOutputStream(file).use { fos ->
                    finalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            }

            // Convert to byte array
            val byteArrayOutputStream = ByteArrayOutputStream()
            finalImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray: ByteArray = byteArrayOutputStream.toByteArray()

            byteArrayOutputStream.use {
                result.success(mapOf("result" to byteArray))
            }
        }
    }

    /**
     * Stops the engine worker first, then the coroutine. Cancelling while the coroutine waits in
     * select answers that inpaint call with an error. Always replies true, even when nothing was
     * running.
     */
    fun cancel(call: MethodCall, result: MethodChannel.Result) {
        engine?.cancelWorker()
        // job is never cleared, so a later cancel calls these on a finished job, where they have
        // no effect.
        job?.cancel()
        job?.cancelChildren()
        result.success(true)

    }
    
    @Synchronized
    private fun terminate(call: MethodCall, result: MethodChannel.Result) {
        // Releasing leaves engine null; the next initialize or inpaint builds a fresh one.
        engine?.release()
        engine = null
        result.success(true)
    }
}
