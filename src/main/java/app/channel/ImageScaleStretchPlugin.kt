/*
 * Serves four image calls on a channel whose handlers run on a background task queue. Raw pixel
 * bytes are rebuilt into ARGB bitmaps as little-endian ints, while compressed input is decoded
 * with BitmapFactory. Every call that produces an image returns it as JPEG bytes at quality 100.
 * Scaling resizes to exact dimensions. Cropping cuts out a rectangle and, for raw input, caps the
 * larger side at 768 pixels.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

class ImageScaleStretchPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private val tag = "ImageScaleStretchProces"
    private val channel = "com.caltabex.removeobjects/image_scale_stretch_processor"
    private var context: Context? = null
    private val scaleMethod = "scaleAndStretchImage"
    private val unStretchMethod = "unStretchImage"
    private val cropMethod = "cropImage"
    private val encodeMethod = "encodeToPng"

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            encodeMethod -> handleEncodeRaw(call, result)
            cropMethod -> handleCrop(call, result)
            scaleMethod -> handleScale(call, result)
            unStretchMethod -> handleUnStretch(call, result)
            else -> result.error(
                "no_method_found", "no method call found for ${call.method}", null
            )
        }
    }

    /**
     * Quality 100 gives JPEG its least lossy setting; toByteArray hands back the whole stream as
     * one array.
     */
    private fun encodeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(format, 100, baos)
        val byteArray = baos.toByteArray()
        baos.flush()
        baos.close()
        return byteArray
    }

    /**
     * Decodes any format BitmapFactory reads and resizes it with filtering to exactly newWidth by
     * newHeight, so the aspect ratio changes whenever the new size does. If the plugin has no
     * context, meaning it is detached, the call returns null without encoding.
     */
    private fun handleScale(call: MethodCall, result: MethodChannel.Result) {

        val imageBytes = call.argument<ByteArray>("imageBytes")
        val newWidth = call.argument<Int>("newWidth")
        val newHeight = call.argument<Int>("newHeight")
        val type = call.argument<String>("type")
        if (imageBytes == null || newWidth == null || newHeight == null || type == null) {
            result.error("404", "Can't read arguments", null)
            return
        }

        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        if (bitmap == null) {
            result.error("123", "Can't decode image byte array", null)
            return
        }
        if (context == null) {
            result.success(null)
            return
        }
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        val baos = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val byteArray = baos.toByteArray()
        baos.flush()
        baos.close()
        bitmap.recycle()
        result.success(byteArray)
    }

    /**
     * Takes the same arguments and gives the same result as scaleAndStretchImage, scaling to
     * whatever size the caller passes.
     */
    private fun handleUnStretch(call: MethodCall, result: MethodChannel.Result) {
        handleScale(call, result)
    }

    private fun handleEncodeRaw(call: MethodCall, result: MethodChannel.Result) {

        val rawRgbData = call.argument<ByteArray>("rawRgbData")
        val imageWidth = call.argument<Int>("imageWidth")
        val imageHeight = call.argument<Int>("imageHeight")

        if (rawRgbData == null || imageWidth == null || imageHeight == null) {
            result.error("404", "Can't read arguments", null)
            return
        }
        // Four bytes make one pixel, read as a little-endian int, so rawRgbData must hold at least
        // imageWidth times imageHeight times 4 bytes, in blue, green, red, alpha order.
        val data = ByteBuffer.wrap(rawRgbData)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asIntBuffer()
        val buffer = IntArray(data.remaining())
        data.get(buffer)
        val sampleValue = buffer[0]

        val bitmap = Bitmap.createBitmap(
            buffer, imageWidth, imageHeight,
            Bitmap.Config.ARGB_8888
        )
        // toByteArray returns a separate copy, so recycling the bitmap after result.success leaves
        // the sent bytes intact.
        val encoded = encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG)
        result.success(encoded)
        bitmap.recycle()

    }

    /**
     * All eight arguments are required. x, y, width and height must lie inside the source image,
     * or Bitmap.createBitmap throws; imageWidth and imageHeight give the source size only on the
     * rawrgb path.
     */
    private fun handleCrop(call: MethodCall, result: MethodChannel.Result) {
        val imageBytes = call.argument<ByteArray>("imageBytes")
        val x = call.argument<Int>("x")
        val y = call.argument<Int>("y")
        val imageWidth = call.argument<Int>("imageWidth")//sourceImageWidth
        val imageHeight = call.argument<Int>("imageHeight")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val type = call.argument<String>("type")
        if (imageBytes == null || x == null || y == null || width == null || height == null || type == null || imageWidth == null || imageHeight == null) {
            result.error("404", "Can't read arguments", null)
            return
        }
        if (type == "rawrgb") {
            val data = ByteBuffer.wrap(imageBytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer()
            val buffer = IntArray(data.remaining())
            data.get(buffer)
            val bitmap = Bitmap.createBitmap(
                buffer, imageWidth, imageHeight,
                Bitmap.Config.ARGB_8888
            )

            var sizeScaledMatrix = Matrix()

            // When either side exceeds 768, the larger side is scaled to exactly 768. A 1536 by
            // 1024 crop uses 0.5 and yields 768 by 512, and a 1000 by 1000 crop takes the height
            // branch and yields 768 by 768. Smaller crops keep the identity matrix and their own
            // size.
            if (width > 768 || height > 768) {
                sizeScaledMatrix = if (width > height) {
                    Matrix().apply { setScale(768f / width, 768f / width) }
                } else {
                    Matrix().apply { setScale(768f / height, 768f / height) }
                }
            }

            // createBitmap cuts out the rectangle first and then applies the matrix, without
            // filtering.
            val finalBitmap =
                Bitmap.createBitmap(bitmap, x, y, width, height, sizeScaledMatrix, false)
            val encoded = encodeBitmap(finalBitmap, Bitmap.CompressFormat.JPEG)

            result.success(encoded)

            bitmap.recycle()
            finalBitmap.recycle()
        } else if (type == "png") {
            // Compressed input is cropped at full size, with no 768 cap, and is still returned as
            // JPEG.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap == null) {
                result.error("123", "Can't decode image byte array", null)
                return
            }
            val finalBitmap =
                Bitmap.createBitmap(bitmap, x, y, width, height, null, false)
            val encoded = encodeBitmap(finalBitmap, Bitmap.CompressFormat.JPEG)
            result.success(encoded)

            bitmap.recycle()
            finalBitmap.recycle()
        } else {
            // Any other type gets null rather than an error.
            result.success(null)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The background task queue moves the handlers' decoding and encoding off the platform
        // thread.
        val taskQueue = flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue()

        val channel = MethodChannel(
            /* messenger = */ flutterPluginBinding.binaryMessenger,
            /* name = */ channel,
            /* codec = */ StandardMethodCodec.INSTANCE,
            /* taskQueue = */ taskQueue
        )
        channel.setMethodCallHandler(this)
        // handleScale checks this context, and detaching clears it, so scale calls return null
        // after detach.
        context = flutterPluginBinding.applicationContext

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
    }
}
