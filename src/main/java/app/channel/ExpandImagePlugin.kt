/*
 * Serves two image calls from a Flutter method channel. "encodeImage" rebuilds a bitmap from a
 * file of raw little-endian ARGB pixels and returns it as JPEG bytes on the calling thread.
 * "postProcessExpandImage" moves to a background coroutine, where mergeImages draws the decoded
 * original into a rectangle of a transparent canvas of the output size. For each result image it
 * then copies that canvas, paints the result behind it and saves the copy through
 * saveBitmapToHistory. The saved paths come back together once all images are written.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExpandImagePlugin: FlutterPlugin, MethodChannel.MethodCallHandler {

    private val tag = "ExpandImageProcessor"
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(
            /* messenger = */ flutterPluginBinding.binaryMessenger,
            /* name = */ "com.caltabex.removeobjects/expand_image_processor"
        )
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "encodeImage" -> {
                val path = call.argument<String>("path")

                val imageWidth = call.argument<Int>("imageWidth")
                val imageHeight = call.argument<Int>("imageHeight")
                if (imageWidth == null || imageHeight == null || path == null) {
                    result.error("404", "Can not read param, gyat", null)
                    return
                }

                val file = File(path)
                // Each group of four file bytes is read as one little-endian int, so the bytes of
                // a pixel lie in the order blue, green, red, alpha to form an ARGB_8888 color.
                val data = ByteBuffer.wrap(file.readBytes())
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asIntBuffer()

                // createBitmap reads imageWidth times imageHeight ints from this array, so a 100
                // by 50 image needs a file of at least 20000 bytes; a shorter file makes
                // createBitmap throw.
                val buffer = IntArray(data.remaining())
                data.get(buffer)
                val bitmap = Bitmap.createBitmap(
                    buffer, imageWidth, imageHeight,
                    Bitmap.Config.ARGB_8888
                )

                ByteArrayOutputStream().use { bos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, bos)
                    result.success(bos.toByteArray())
                }
            }

            "postProcessExpandImage" -> {
                // The merge decodes and writes several full-size bitmaps, so it runs on the
                // Default dispatcher rather than on the thread that delivered the call;
                // mergeImages reports its own success or error to result.
                CoroutineScope(Dispatchers.Default).launch {
                    mergeImages(call, result)
                }
            }

            else -> result.success(null)
        }
    }

    /**
     * outputSize is read as [width, height] and imageRect as [left, top, right, bottom] in output
     * pixels, converted from whatever Number type arrives. Every argument is required, and the
     * call fails early on a missing argument, an empty path list or an undecodable original.
     */
    private fun mergeImages(call: MethodCall, result: MethodChannel.Result) {
        val originalImage = call.argument<String>("originalImagePath")
        val resultImagePaths = call.argument<List<String>>("resultImagePath")
        val outputSize = call.argument<List<Number>>("outputSize")
        val imageRect = call.argument<List<Number>>("imageRect")
        val historyFolder = call.argument<String>("historyFolder")
        val rotationDegree = call.argument<Int>("rotationDegree")
        if (originalImage == null
            || resultImagePaths == null
            || outputSize == null
            || imageRect == null
            || historyFolder == null
            || rotationDegree == null
        ) {

            result.error("404", "Can not read param, gyat", null)
            return
        }
        if (resultImagePaths.isEmpty()) {
            result.error("404", "Result is empty", null)
            return
        }
        val size = Size(outputSize[0].toInt(), outputSize[1].toInt())
        val rect = RectF(
            imageRect[0].toDouble().toFloat(),
            imageRect[1].toDouble().toFloat(),
            imageRect[2].toDouble().toFloat(),
            imageRect[3].toDouble().toFloat()
        )
        val originalBitmap = BitmapFactory.decodeFile(originalImage)
        if (originalBitmap == null) {
            result.error("404", "Can not decode image", null)
            return
        }

        val resultBitmap = Bitmap.createBitmap(
            size.width,
            size.height,
            Bitmap.Config.ARGB_8888
        )
        val historyList = mutableListOf<String>()
        val canvas = Canvas(resultBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR)

        // Each offset is a fraction of rect's width or height trimmed from that side, so the outer
        // 5 percent of the original is cut away and left transparent on the sides that face the
        // expanded area.
        var clipXOffset = 0.05f
        var clipYOffset = 0.05f
        var clipEndXOffset = 0.05f
        var clipEndYOffset = 0.05f

        // Edges that touch the output border are not clipped
        if (rect.left == 0f) clipXOffset = 0f
        if (rect.top == 0f) clipYOffset = 0f
        // For a 1000 by 800 output and a rect of (0, 100, 1000, 600), left and right touch the
        // border and keep offset 0, while top and bottom each lose 0.05 times 500, giving a clip
        // of (0, 125, 1000, 575).
        if (rect.right == size.width.toFloat()) clipEndXOffset = 0f
        if (rect.bottom == size.height.toFloat()) clipEndYOffset = 0f

        // Any non-zero rotation restores the 5 percent trim on all four sides, whatever the border
        // checks above found.
        if (rotationDegree != 0) {
            clipXOffset = 0.05f
            clipYOffset = 0.05f
            clipEndXOffset = 0.05f
            clipEndYOffset = 0.05f
        }

        val clipRect = RectF(
            rect.left + clipXOffset * rect.width(),
            rect.top + clipYOffset * rect.height(),
            rect.right - clipEndXOffset * rect.width(),
            rect.bottom - clipEndYOffset * rect.height()
        )
        canvas.save()
        // The rotation is set before clipRect, so the clip turns with the image around rect's
        // center; restore then removes both.
        canvas.rotate(rotationDegree.toFloat(), rect.centerX(), rect.centerY())
        canvas.clipRect(clipRect)
        // The whole original is scaled into rect. SRC replaces the transparent pixels with the
        // original's own pixels, alpha included, but only inside the rotated clip.
        canvas.drawBitmap(originalBitmap, Rect(0, 0, originalBitmap.width, originalBitmap.height), rect, Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        })
        canvas.restore()
        resultImagePaths.forEach { resultImagePath ->
            val clonedBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val savedCanvas = Canvas(clonedBitmap)
            val resultInnerBitmap = BitmapFactory.decodeFile(resultImagePath)
            // forEach is inline, so this return leaves mergeImages itself: the error is sent and
            // no path list follows, though files already saved for earlier images stay on disk.
            if (resultInnerBitmap == null) {
                result.error("404", "Can not decode image", null)
                return
            }
            val resultInnerBitmapRect = Rect(0, 0, resultInnerBitmap.width, resultInnerBitmap.height)

            savedCanvas.drawBitmap(
                resultInnerBitmap,
                resultInnerBitmapRect,
                Rect(0, 0, size.width, size.height),
                Paint().apply {
                // DST_OVER draws the result behind existing pixels, so the original stays where it
                // is opaque. The result, stretched to the full output size, fills the transparent
                // margin and the trimmed edges.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            })
            historyList.add(saveBitmapToHistory(historyFolder, clonedBitmap))
        }
        result.success(mapOf("pathList" to historyList))
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into historyFolder under a random UUID name, so
     * repeated saves get distinct files; the folder must already exist or FileOutputStream throws.
     * The path is returned only when compress reports success, and an empty string otherwise.
     */
    private fun saveBitmapToHistory(historyFolder: String, resultBitmap: Bitmap): String {
        val historyUUID = UUID.randomUUID().toString()
        val historyPath = "$historyFolder/$historyUUID.jpg"
        val historySaveResult = FileOutputStream(historyPath).use { historyFileOutputStream ->
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, historyFileOutputStream)
        }
        return if (historySaveResult) historyPath else ""
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
    }
}
