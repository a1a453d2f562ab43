/*
 * Answers one method-channel call by computing the inclusive bounding box of an image's non-black
 * content and returning it to Flutter as [left, top, right, bottom]. onAttachedToEngine registers
 * the handler and keeps the application context, which onDetachedFromEngine clears; computeBounds
 * needs that context to build its GPU pipelines. The image is reduced on the GPU twice:
 * ColumnMeanFilter produces a width-by-1 line and RowMeanFilter a 1-by-height line. Each line is
 * then scanned from both ends.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.filter.ColumnMeanFilter
import app.filter.RowMeanFilter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import jp.co.cyberagent.android.gpuimage.GPUImage
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PathBoundsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val tag = "MeanCalculator"
    private val channelName = "com.caltabex.removeobjects/mean_calculator"
    private val methodName = "getPathBound"
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, channelName)
            .setMethodCallHandler(this)
        context = binding.applicationContext
    }

    /**
     * Only getPathBound is handled. Any other name gets error code no_method_found rather than
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == methodName) {
            computeBounds(call, result)
        } else {
            result.error(
                "no_method_found",
                "no method call found for ${call.method}",
                null
            )
        }
    }

    fun computeBounds(call: MethodCall, result: MethodChannel.Result) {
        val imageBytes = call.argument<ByteArray>("imageBytes")
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        val type = call.argument<String>("type")

        if (imageBytes != null && width != null && height != null && type != null) {
            // For rawrgb, each 4 bytes are read as one little-endian int and used directly as an
            // ARGB_8888 color int, so a 2x2 image needs 16 bytes. Any other type is decoded as a
            // compressed image file, and width and height are then not used.
            val bitmap = if (type == "rawrgb") {
                val byteBuffer = ByteBuffer.wrap(imageBytes).order(ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer()
                val pixels = IntArray(byteBuffer.remaining())
                byteBuffer.get(pixels)
                Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            } else {
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            }

            if (bitmap == null) {
                result.error("123", "Can't decode image byte array", null)
                return
            }
            // With no context attached, the call succeeds with null instead of reporting an error.
            val ctx = context ?: run {
                result.success(null)
                return
            }

            // Collapse every column into a single row; non-black pixels mark used columns.
            val imageProcessor =
                GPUImage(ctx).apply {
                    // This blank image only fixes the output size at width by 1. The source bitmap
                    // reaches the filter through setBitmap.
                    setImage(
                        Bitmap.createBitmap(
                            bitmap.width,
                            1,
                            Bitmap.Config.ARGB_8888
                        )
                    )
                }
            val columnMeanFilter = ColumnMeanFilter().apply {
                setSampleCount(bitmap.height)
                setBitmap(bitmap)
            }
            imageProcessor.setFilter(columnMeanFilter)
            val blackAndWhiteLine = imageProcessor.bitmapWithFilterApplied
            var left = 0
            // Stops at the first column whose pixel is not exactly opaque black. If every column
            // is black, left stays 0 and right stays width-1, so an empty image reports its full
            // extent.
            for (xl in 0 until bitmap.width) {
                if (blackAndWhiteLine!!.getPixel(xl, 0) != Color.BLACK) {
                    left = xl
                    break
                }
            }
            // Example: width 100 with only columns 10 through 40 non-black gives left 10 and right
            // 40, both inclusive.
            var right = bitmap.width - 1
            for (xr in bitmap.width - 1 downTo 0) {
                if (blackAndWhiteLine!!.getPixel(xr, 0) != Color.BLACK) {
                    right = xr
                    break
                }
            }

            // Collapse every row into a single column; non-black pixels mark used rows.
            val imageProcessorT =
                GPUImage(context).apply {
                    setImage(
                        Bitmap.createBitmap(
                            1,
                            bitmap.height,
                            Bitmap.Config.ARGB_8888
                        )
                    )
                }
            val rowMeanFilter = RowMeanFilter().apply {
                setSampleCount(bitmap.width)
                setBitmap(bitmap)
            }
            imageProcessorT.setFilter(rowMeanFilter)
            val blackAndWhiteLineT = imageProcessorT.bitmapWithFilterApplied
            // Rows are scanned the same way from the top and from the bottom. An all-black line
            // likewise yields 0 and height-1.
            var top = 0
            for (yt in 0 until bitmap.height) {
                if (blackAndWhiteLineT!!.getPixel(0, yt) != Color.BLACK) {
                    top = yt
                    break
                }
            }
            var bottom = bitmap.height - 1
            for (yb in bitmap.height - 1 downTo 0) {
                if (blackAndWhiteLineT!!.getPixel(0, yb) != Color.BLACK) {
                    bottom = yb
                    break
                }
            }
            result.success(intArrayOf(left, top, right, bottom))
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.context = null
    }
}
