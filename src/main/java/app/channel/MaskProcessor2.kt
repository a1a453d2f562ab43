/*
 * Serves a Flutter method channel that prepares crops and masks for removing content from a photo
 * and merges returned results back into the full image. A generate call (drawn strokes, an object
 * mask file or a detector preview mask) measures the mask's bounding box, grows it, stores it in
 * cropRect and replies with a background crop and a matching mask, shrunk so the longer side is at
 * most 1024 or 768 pixels. A later unstretch call reads that cropRect to scale the returned
 * partial image back over its region, blends its edge through a blurred mask and draws the
 * original image behind it. The stroke and object paths keep an encoded full-size mask in
 * maskBytes, written on a background coroutine held in maskJob, while the AI-detect pair works in
 * an 896-unit canvas space and re-reads the mask file from the project folder. The two detection
 * calls run ObjectDetector models and return masks, rects and timings.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.Size
import app.bitmap.BitmapEncoder
import app.effect.MaskSmoothFilter
import app.filter.MaskAdjustFilter
import app.filter.MaskCleanupFilter
import app.image.ImageLoader
import app.mask.BrushMasks
import app.mask.ObjectDetector
import com.google.android.renderscript.Toolkit
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMethodCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDilationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminanceThresholdFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * One instance answers every call on the channel, so cropRect, maskBytes and maskJob carry state
 * from a generate call to the unstretch call after it; another generate call in between replaces
 * them.
 */
class MaskProcessor2 : FlutterPlugin, MethodCallHandler {
    private val TAG = "MaskProcessor"
    /**
     * Side in pixels of the square crop handed to model in handleObjectDetectionMlKit, and of the
     * region composeObjectPreview reads from the mask that comes back.
     */
    private val maskInputSize = 512
    /**
     * Side of the square coordinate space the AI-detect calls use; a value maps to image pixels as
     * value * imageSide / 896, so 448 on a 4000-pixel-wide image becomes 2000.
     */
    private val canvasSize = 896
    /**
     * Border in pixels left around the mask when composeObjectPreview scales it; nothing in this
     * class assigns it, so it stays 0 and the mask fills the target bitmap.
     */
    private var lastMaskSize = 0

    /**
     * Crop region shared from a generate call to the unstretch call after it. The eraser and
     * object generators store it in image pixels; handleGenerateMaskAiDetect stores it in canvas
     * units. Null until one of them has run.
     */
    private var cropRect: Rect? = null
    /**
     * Encoded full-image mask from the eraser or object generator, assigned through setMaskBytes
     * on a background coroutine; readers join maskJob first.
     */
    private var maskBytes: ByteArray? = null
    /** The coroutine writing maskBytes; the unstretch calls wait for it before reading. */
    private var maskJob: Job? = null

    /**
     * Application context taken at attach; every GPUImage here is built with it, and
     * saveBitmapToCache dereferences it with !!.
     */
    private var context: Context? = null
    /**
     * Stroke layer from the latest handleGenerateMaskEraser call, taken before the black
     * background is added.
     */
    private var maskBitmap: Bitmap? = null
    /**
     * Written with its package because segmenter's type, imported from app.mask, has the same
     * simple name; this one serves handleObjectDetectionMlKit.
     */
    private var model: app.channel.ObjectDetector? = null
    /**
     * Detector used by handleAiDetectObjectsZoom.
     */
    private var segmenter: ObjectDetector? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers on a background task queue run off the platform main thread, which is why the
        // handlers below can decode files, render on the GPU and block in runBlocking without
        // stalling the UI.
        val taskQueue = flutterPluginBinding.binaryMessenger.makeBackgroundTaskQueue()
        val channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.caltabex.removeobjects/mask_processor",
            StandardMethodCodec.INSTANCE,
            taskQueue
        )
        channel.setMethodCallHandler(this)
        // Context and both detectors are set only here, so a call handled before attach finds them
        // null and the ?. calls on the detectors do nothing.
        context = flutterPluginBinding.applicationContext
        segmenter = ObjectDetector(flutterPluginBinding.applicationContext)
        model = app.channel.ObjectDetector(flutterPluginBinding.applicationContext)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Unknown method names get success(null) rather than notImplemented, so the Dart side
        // receives null instead of an exception.
        when (call.method) {
            "generateMaskDataEraser" -> handleGenerateMaskEraser(call, result)
            "generateMaskDataObject" -> handleGenerateMaskObject(call, result)
            "objectDetectionMlKit" -> handleObjectDetectionMlKit(call, result)
            "saveImageToFolder" -> handleSaveImageToFolder(call, result)
            "unStretchImages" -> handleUnStretchImages(call, result)
            "aiDetectObjects_Zoom" -> handleAiDetectObjectsZoom(call, result)
            "generateMaskDataAiDetectObjects" -> handleGenerateMaskAiDetect(call, result)
            "unStretchAnImageAiDetectObject" -> handleUnStretchAiDetectObject(call, result)
            "unStretchAnImage" -> handleUnStretchAnImage(call, result)
            else -> result.success(null)
        }
    }

    /**
     * Pastes the returned partial image back over the original for the AI-detect flow. It maps the
     * canvas-space cropRect to image pixels, cuts a slightly larger region from the preview mask
     * file, blurs and rethresholds it, draws it as an alpha layer into the output, then keeps the
     * partial image only where that layer has alpha and puts the original behind the rest. Replies
     * with JPEG bytes.
     */
    private fun handleUnStretchAiDetectObject(call: MethodCall, result: Result) {
        val srcPath = call.argument<String>("imagePath")
        val projectDir = call.argument<String>("projectDir")
        val snapshotId = call.argument<String>("snapshotId")
        val objectId = call.argument<String>("objectId")
        val objectAreaBounds = call.argument<List<Double>>("objectBound")
        val partialRemoveImageByte = call.argument<ByteArray>("partialRemoveImageByte")
        // Copied to a local so the null check holds below; this call needs
        // handleGenerateMaskAiDetect to have run first, else it ends with the argument error.
        val cropRect = this.cropRect

        if (partialRemoveImageByte != null && srcPath != null && cropRect != null && objectAreaBounds != null && projectDir != null && snapshotId != null && objectId != null) {
            val imageSize = ImageLoader.readImageSize(srcPath)
            // Integer math truncates: a canvas rect from 448 to 672 on a 4000x3000 image gives
            // left 2000, right 3000, top and bottom scaled by 3000/896 the same way.
            val left = ((cropRect.left * imageSize.width) / canvasSize)
            val top = ((cropRect.top * imageSize.height) / canvasSize)
            val right = ((cropRect.right * imageSize.width) / canvasSize)
            val bottom = ((cropRect.bottom * imageSize.height) / canvasSize)
            val dstRect = Rect(left, top, right, bottom)

            val partialBitmap =
                BitmapFactory.decodeByteArray(partialRemoveImageByte, 0, partialRemoveImageByte.size)
            // The partial bytes must decode as an image; anything else ends the call with this
            // error before any other file is read.
            if (partialBitmap == null) {
                result.error("404", "Partial Erased Bitmap Null", null)
                return
            }

            val backgroundBitmap = ImageLoader.loadBitmap(srcPath)

            // Same file handleGenerateMaskAiDetect measured; its pixels are read as canvas units,
            // since the regions below are clamped to the 896 square.
            val maskBitmapPath = "${projectDir}/${snapshotId}_objects/preview_mask_${objectId}.png"

            val maskRect = Rect(cropRect)
            // Grows the region by 1% of each side: a 300x200 rect gets i3 = 3 and i4 = 2 and
            // becomes 306x204, then is clamped to the canvas, so the mask reaches slightly past
            // the area the partial image covers.
            val i3 = (maskRect.width() * 0.01).toInt()
            val i4 = (maskRect.height() * 0.01).toInt()
            maskRect.inset(-i3, -i4)
            maskRect.intersect(0, 0, canvasSize, canvasSize)

            // The grown region in image pixels; the mask is stretched into this rect, and the clip
            // to dstRect trims the extra margin.
            val maskSrcLeft = ((maskRect.left * imageSize.width) / canvasSize)
            val maskSrcTop = ((maskRect.top * imageSize.height) / canvasSize)
            val maskSrcRight = ((maskRect.right * imageSize.width) / canvasSize)
            val maskSrcBottom = ((maskRect.bottom * imageSize.height) / canvasSize)
            val maskSrcRect = Rect(maskSrcLeft, maskSrcTop, maskSrcRight, maskSrcBottom)

            // The single-argument newInstance exists only from Android 12 (API 31); earlier
            // versions need the overload with the isShareable flag.
            val maskBitmapRegionDecoder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(
                    maskBitmapPath,
                )
            } else {
                BitmapRegionDecoder.newInstance(
                    maskBitmapPath,
                    false
                )
            }
            val cropMaskBitmap = maskBitmapRegionDecoder.decodeRegion(
                maskRect,
                BitmapFactory.Options()
            )
            // The decoder is released as soon as its single region is decoded.
            maskBitmapRegionDecoder.recycle()
            // The radius is 5% of the shorter side, at most 25 and at least 1: a 300x200 crop
            // gives min(15, 10, 25) = 10, a 10x10 crop gives 0.5 raised to 1. This keeps it within
            // the 1 to 25 range Toolkit.blur accepts.
            val maxRadius = maxOf(
                minOf(
                    cropRect.width() * 0.05f,
                    cropRect.height() * 0.05f,
                    25f
                ), 1f
            )
            // Softens the raw mask region before it is thresholded, so small holes and jagged
            // edges close up.
            val blurredCropMask = blurMask(cropMaskBitmap, radius = maxRadius)

            val grayGlRenderer = GPUImage(context)
            grayGlRenderer.setImage(blurredCropMask)
            // MaskCleanupFilter then a luminance threshold of 0.01 turn almost any lit pixel white
            // and the rest black, giving a hard mask again; the Toolkit.blur that follows feathers
            // its edge by maxRadius.
            val gl = listOf(MaskCleanupFilter(), GPUImageLuminanceThresholdFilter(0.01f))
            grayGlRenderer.setFilter(GPUImageFilterGroup(gl))

            val bitmapEffect = Bitmap.createBitmap(
                backgroundBitmap.width,
                backgroundBitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvasEffect = Canvas(bitmapEffect)
            // save/restore limits the clip to the mask draw only; the partial and background draws
            // below are not clipped.
            canvasEffect.save()
            val blurredBitmap = grayGlRenderer.bitmapWithFilterApplied

            val toBlurMaskBitmap = Toolkit.blur(blurredBitmap, maxRadius.toInt())

            canvasEffect.clipRect(dstRect)
            val srcEffect = Rect(0, 0, toBlurMaskBitmap.width, toBlurMaskBitmap.height)
            val paintEffect = Paint()
            paintEffect.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            // SRC writes the mask's pixels, alpha included, as they are, stretched from its own
            // size into maskSrcRect.
            canvasEffect.drawBitmap(toBlurMaskBitmap, srcEffect, maskSrcRect, paintEffect)
            canvasEffect.restore()

            val src = Rect(0, 0, partialBitmap.width, partialBitmap.height)
            val paint = Paint()
            // SRC_IN keeps the partial image only as far as the alpha the mask layer left in each
            // pixel, so its edges fade with the feathered mask.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvasEffect.drawBitmap(partialBitmap, src, dstRect, paint)

            val paint2 = Paint()
            // DST_OVER paints the original behind what is already there, filling every pixel the
            // masked partial image leaves transparent or partly transparent.
            paint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            canvasEffect.drawBitmap(backgroundBitmap, 0f, 0f, paint2)
            
            val bytes = BitmapEncoder.toByteArray(bitmapEffect, Bitmap.CompressFormat.JPEG)
            
            result.success(bytes)
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    /**
     * Pastes the returned partial image back for the stroke and object flows, which keep cropRect
     * in image pixels and the full-size mask in maskBytes. The partial image comes back at the
     * size the generate call scaled the crop to, and drawing it into cropRect stretches it back to
     * full resolution. The mask is cut with a 1% margin, thresholded and blurred to feather the
     * seam, then the original is drawn behind.
     */
    private fun handleUnStretchAnImage(call: MethodCall, result: Result) {
        val srcPath = call.argument<String>("imagePath")
        val partialRemoveImageByte = call.argument<ByteArray>("partialRemoveImageByte")
        // Null until handleGenerateMaskEraser or handleGenerateMaskObject has run, which ends this
        // call with the argument error.
        val cropRect = this.cropRect

        val mode = call.argument<String>("mode")
        val tool = call.argument<String>("tool")

        if (partialRemoveImageByte != null && srcPath != null && cropRect != null && mode != null && tool != null) {
            val partialBitmap =
                BitmapFactory.decodeByteArray(partialRemoveImageByte, 0, partialRemoveImageByte.size)
            if (partialBitmap == null) {
                result.error("404", "Partial Erased Bitmap Null", null)
                return
            }
            val bitmap = ImageLoader.loadBitmap(srcPath)

            val cropBitmap: Bitmap?
            runBlocking { maskJob?.join() }
            if (maskBytes != null) {
                cropBitmap = BitmapFactory.decodeByteArray(maskBytes, 0, maskBytes!!.size)
                if (cropBitmap == null) {
                    result.error("404", "Mask not found", null)
                    return
                }
            } else {
                result.error("404", "Mask not found", null)
                return
            }
            // Same 1% growth as the AI-detect path, in image pixels, clamped to the loaded image
            // so the crop from the full-size mask stays inside it.
            val maskSrcRect = Rect(cropRect)
            val i3 = (maskSrcRect.width() * 0.01).toInt()
            val i4 = (maskSrcRect.height() * 0.01).toInt()
            maskSrcRect.inset(-i3, -i4)
            maskSrcRect.intersect(0, 0, bitmap.width, bitmap.height)

            // A sub-bitmap of the mask over the grown rect; the GPU filters below run on this
            // region only.
            val scaleBitmap = Bitmap.createBitmap(
                cropBitmap,
                maskSrcRect.left,
                maskSrcRect.top,
                maskSrcRect.width(),
                maskSrcRect.height()
            )

            // Same 1 to 25 radius rule as in handleUnStretchAiDetectObject, taken from cropRect in
            // image pixels.
            val maxRadius = maxOf(
                minOf(
                    cropRect.width() * 0.05f,
                    cropRect.height() * 0.05f,
                    25f
                ), 1f
            )
            val grayGlRenderer = GPUImage(context)
            grayGlRenderer.setImage(scaleBitmap)

            // Rethresholds the decoded mask so values softened by blurring and JPEG encoding
            // become plain white or black before the feathering blur.
            val gl = listOf(MaskCleanupFilter(), GPUImageLuminanceThresholdFilter(0.01f))
            grayGlRenderer.setFilter(GPUImageFilterGroup(gl))

            val bitmapEffect = Bitmap.createBitmap(
                bitmap.width,
                bitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvasEffect = Canvas(bitmapEffect)
            canvasEffect.save()
            val blurredBitmap = grayGlRenderer.bitmapWithFilterApplied
            
            val toBlurMaskBitmap = Toolkit.blur(blurredBitmap, maxRadius.toInt())

            // The clip keeps the feathered mask inside cropRect even though it is drawn into the
            // wider maskSrcRect.
            canvasEffect.clipRect(cropRect)
            val srcEffect = Rect(0, 0, toBlurMaskBitmap.width, toBlurMaskBitmap.height)
            val paintEffect = Paint()
            paintEffect.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            canvasEffect.drawBitmap(toBlurMaskBitmap, srcEffect, maskSrcRect, paintEffect)
            canvasEffect.restore()

            val src = Rect(0, 0, partialBitmap.width, partialBitmap.height)
            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // The stretch is the unstretch step: a 2048x1000 crop sent at 1024x500 for the erase
            // tool comes back at that size and is drawn here at twice its size into cropRect.
            canvasEffect.drawBitmap(partialBitmap, src, cropRect, paint)

            val paint2 = Paint()
            paint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            canvasEffect.drawBitmap(bitmap, 0f, 0f, paint2)

            val bytes = BitmapEncoder.toByteArray(bitmapEffect, Bitmap.CompressFormat.JPEG)

            // A PNG copy of the merged image goes to the external cache in the background; the
            // reply below does not wait for it.
            CoroutineScope(Dispatchers.Default).launch {
                saveBitmapToCache(
                    bitmapEffect,
                    "${mode}_${tool}_ket_qua_ghep",
                    Bitmap.CompressFormat.PNG,
                    "debug/${mode}/"
                )
            }
            result.success(bytes)
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    /**
     * Merges every image in destinationDir back into the original at cropRect, using the
     * thresholded mask as alpha, and writes each as result_<name> JPEG in the same folder. Replies
     * with the paths written, in listing order.
     */
    private fun handleUnStretchImages(call: MethodCall, result: Result) {
        val unStretchImageParentDir = call.argument<String>("destinationDir")
        val cropRect = this.cropRect
        val mBitmapPath = call.argument<String?>("imagePath")
        if (unStretchImageParentDir != null && cropRect != null) {
            val mBitmap = ImageLoader.loadBitmap(mBitmapPath)
            // As in handleUnStretchAnImage, the mask bytes are read only after the encoding
            // coroutine finishes.
            runBlocking { maskJob?.join() }
            val maskBitmap = maskBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (maskBitmap == null) {
                result.error("404", "Mask not found", null)
                return
            }
            // Unlike handleUnStretchAnImage there is no margin here: the mask is cut to exactly
            // cropRect, which must lie inside it.
            val scaleBitmap = Bitmap.createBitmap(
                maskBitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height()
            )
            // Without a context the call ends with success(null) rather than an error.
            val glRenderer = GPUImage(context ?: run {
                result.success(null)
                return
            })
            glRenderer.setImage(scaleBitmap)
            val gl = listOf(MaskCleanupFilter(), GPUImageLuminanceThresholdFilter(0.01f))
            glRenderer.setFilter(GPUImageFilterGroup(gl))
            val resultBitmap = glRenderer.bitmapWithFilterApplied
            val parentFile = File(unStretchImageParentDir)
            // listFiles gives null when the path is not a directory or cannot be read, which ends
            // the call with this error.
            val listFile = parentFile.listFiles()
            if (listFile == null) {
                result.error("404", "No results image found", null)
                return
            }
            val pathList = ArrayList<String>()
            try {
                // The listing is taken before the loop, so files written during this call are not
                // processed again in it.
                for (file in listFile) {
                    val bitmapNormal =
                        BitmapFactory.decodeFile(file.absolutePath)
                    // Each file starts from a fresh mutable copy of the original so results do not
                    // build on each other.
                    val resultBitmapTmp = mBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    val resultCanvas = Canvas(resultBitmapTmp)
                    val paintAlpha = Paint()
                    val src = Rect(0, 0, resultBitmap.width, resultBitmap.height)
                    paintAlpha.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                    // The thresholded mask goes into cropRect with SRC, so its alpha decides where
                    // the file's pixels show.
                    resultCanvas.drawBitmap(resultBitmap, src, cropRect, paintAlpha)
                    val src1 = Rect(0, 0, bitmapNormal.width, bitmapNormal.height)
                    paintAlpha.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    // SRC_IN stretches the file's pixels into cropRect and keeps them only where
                    // the mask left alpha.
                    resultCanvas.drawBitmap(bitmapNormal, src1, cropRect, paintAlpha)
                    val paintColor = Paint()
                    paintColor.isAntiAlias = true
                    paintColor.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
                    // The original fills everything behind, including all pixels outside cropRect.
                    resultCanvas.drawBitmap(mBitmap, 0f, 0f, paintColor)
                    val newFilePath =
                        file.parentFile?.absolutePath + "/result_" + file.name
                    FileOutputStream(newFilePath).use { out ->
                        val isOk =
                            resultBitmapTmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                        // Only files that compress successfully are reported; a failed compress is
                        // skipped silently.
                        if (isOk) {
                            pathList.add(newFilePath)
                        }
                    }
                }
                result.success(pathList)
            } catch (e: Exception) {
                result.error("304", e.message, null)
            }
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    /**
     * Runs segmenter on the image squeezed to 640x640 and replies with one map per mask: id, rect
     * and mask size scaled by ScaleConfig.scaleFactor, score, and the mask bytes exportMasks wrote
     * for that id. All work and the reply happen on a Default-dispatcher coroutine, so the call
     * returns before detection ends.
     */
    private fun handleAiDetectObjectsZoom(
        call: MethodCall,
        result: Result
    ) {
        val imagePath = call.argument<String>("imagePath")
        val projectDir = call.argument<String>("projectDir")
        val snapshotId = call.argument<String>("snapshotId")
        val canvasSize = call.argument<List<Double>>("canvasSize")
        // Passed to segmenter.detect as given; this handler does not read it.
        val byteData = call.argument<List<Int>>("params")

        if (imagePath != null && projectDir != null && snapshotId != null && canvasSize != null && byteData != null) {
            CoroutineScope(Dispatchers.Default).launch {
                val bitmap = BitmapFactory.decodeFile(imagePath)
                // An unreadable image file gives success(null), the same answer as missing
                // arguments.
                if (bitmap == null) {
                    result.success(null)
                    return@launch
                }
                // The detector receives a fixed 640x640 input whatever the image's aspect ratio.
                // Rects and mask sizes are multiplied by ScaleConfig.scaleFactor on the way out.
                val scaleBitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, true)
                segmenter?.detect(scaleBitmap, byteData)

                val pre = System.currentTimeMillis()
                // Returns bytes keyed by the prediction id as a string, which is how the lookup
                // below finds each mask.
                val masks = segmenter?.exportMasks(projectDir, snapshotId)
                val post = System.currentTimeMillis()

                val resultList =
                    segmenter?.getMasks()?.map { prediction ->
                        val mask = segmenter?.getPredictions()?.first { it.id == prediction.id }?.maskSize
                        val maskWidth =
                            mask?.let { (it.first * ScaleConfig.scaleFactor).toInt() }
                        val maskHeight =
                            mask?.let { (it.second * ScaleConfig.scaleFactor).toInt() }
                        mapOf(
                            "id" to prediction.id.toString(),
                            "rect" to floatArrayOf(
                                prediction.rect.left * ScaleConfig.scaleFactor,
                                prediction.rect.top * ScaleConfig.scaleFactor,
                                prediction.rect.right * ScaleConfig.scaleFactor,
                                prediction.rect.bottom * ScaleConfig.scaleFactor,
                            ),
                            "score" to prediction.score,
                            "byteArray" to (masks?.get(prediction.id.toString()) ?: byteArrayOf()),
                            "maskWidth" to (maskWidth ?: 0),
                            "maskHeight" to (maskHeight ?: 0)
                        )
                    }
                // post times exportMasks only. time is a wall-clock stamp the caller can compare
                // against.
                result.success(
                    mapOf(
                        "result" to resultList,
                        "post" to (post - pre),
                        "time" to System.currentTimeMillis(),
                    )
                )
            }
        } else {
            result.success(null)
        }
    }

    /**
     * The mask is reduced to one row of column means and one column of row means. The first and
     * last entries with non-zero red give the bounds; for example, white columns 100..199 give
     * xStart 100 and xEnd 199, so a rect from 100 to 200 (right and bottom are exclusive). An empty
     * mask keeps the defaults, which are the whole bitmap.
     */
    private fun computeMaskBounds(referenceBitmap: Bitmap): Rect {
        // One pixel per column; a column counts as part of the mask if its mean has any red.
        val meanCol = BitmapReducer.reduceToRow(referenceBitmap)
        // Debug copy written to the external cache in the background; the bounds below do not
        // depend on it.
        CoroutineScope(Dispatchers.Default).launch {
            saveBitmapToCache(meanCol, "meanColOutput", Bitmap.CompressFormat.PNG, "mean")
        }
        // Start and end fall back to the full width when no column has red, so an empty mask
        // measures as the whole bitmap.
        var xStart = 0
        var xEnd = referenceBitmap.width - 1
        for (i in 0 until referenceBitmap.width) {
            val p = Color.valueOf(meanCol.getPixel(i, 0))
            // Only the red channel is tested and any value above zero counts, so even a faint
            // blurred halo widens the bounds.
            if (p.red() > 0f) {
                xStart = i
                break
            }
        }
        // Scanning back from the last column finds the right edge independently of the left scan.
        for (i in referenceBitmap.width - 1 downTo 0) {
            val p = Color.valueOf(meanCol.getPixel(i, 0))
            if (p.red() > 0f) {
                xEnd = i
                break
            }
        }
        // Same scan along the other axis, one pixel per row.
        val rowMean = BitmapReducer.reduceToColumn(referenceBitmap)
        CoroutineScope(Dispatchers.Default).launch {
            saveBitmapToCache(rowMean, "rowMeanOutput", Bitmap.CompressFormat.PNG, "mean")
        }
        var yStart = 0
        var yEnd = referenceBitmap.height - 1
        for (i in 0 until referenceBitmap.height) {
            val p = Color.valueOf(rowMean.getPixel(0, i))
            if (p.red() > 0f) {
                yStart = i
                break
            }
        }
        for (i in referenceBitmap.height - 1 downTo 0) {
            val p = Color.valueOf(rowMean.getPixel(0, i))
            if (p.red() > 0f) {
                yEnd = i
                break
            }
        }
        return Rect(xStart, yStart, xEnd + 1, yEnd + 1)
    }

    /**
     * Blurs the mask twice and runs MaskSmoothFilter on the result. The first pass uses the given
     * radius truncated to an int; the second uses at most 3, so radius 10 gives passes of 10 and
     * 3, and radius 1.5 gives 1 and 1.
     */
    private fun blurMask(cropMask: Bitmap, radius: Float): Bitmap {
        val toBlurMaskBitmap = Toolkit.blur(cropMask, radius.toInt())

        val filter = GPUImage(context)
        filter.setImage(Toolkit.blur(toBlurMaskBitmap, min(3, radius.toInt())))
        filter.setFilter(MaskSmoothFilter())
        return filter.bitmapWithFilterApplied
    }

    /**
     * Binarizes then softens a mask: a 1-pixel Gaussian blur, a luminance threshold of 0.1 that
     * makes each pixel white or black, a 10-pixel Gaussian blur to feather the edge, then
     * MaskAdjustFilter with 0.1. GPUImage renders the group in list order.
     */
    private fun applyMaskFilter(maskBitmap: Bitmap): Bitmap {
        val glFilters = listOf(
            GPUImageGaussianBlurFilter(1f),
            GPUImageLuminanceThresholdFilter(0.1f),
            GPUImageGaussianBlurFilter(10f),
            MaskAdjustFilter(0.1f)
        )
        val renderer = GPUImage(context)
        renderer.setFilter(GPUImageFilterGroup(glFilters))
        renderer.setImage(maskBitmap)
        return renderer.bitmapWithFilterApplied
    }

    /**
     * Builds the on-screen preview of a detected object's mask. The 512-pixel mask is scaled to
     * the object's size in the image, placed at its canvas position, doubled, then filled with a
     * translucent tint wherever it has alpha and overlaid with an outline traced by the edge
     * filters. Both the object-sized mask and the finished preview go to the snapshot's data
     * folder.
     */
    private fun composeObjectPreview(
        objectBitmap: String,
        projectDir: String,
        snapshotId: String,
        objectMaskPath: String,
        previewObjectMaskPath: String,
        maskSrcBitmap: Bitmap,
        objectBounds: RectF,
        objectShowBounds: RectF,
        canvasSize: Size,
        imageSize: Size,
    ): Bitmap {

        val maskGlRenderer = GPUImage(context)
        // Edge pipeline: blur and threshold to a clean shape, Sobel to find its border, dilation
        // to thicken it, cleanup, and a 2-pixel blur to soften the line.
        val glFilters = listOf(
            GPUImageGaussianBlurFilter(1f),
            GPUImageLuminanceThresholdFilter(0.2f),
            GPUImageSobelEdgeDetectionFilter(),
            GPUImageDilationFilter(1),
            MaskCleanupFilter(),
            GPUImageGaussianBlurFilter(2f)
        )
        maskGlRenderer.setFilter(GPUImageFilterGroup(glFilters))
        val previewBitmap = Bitmap.createBitmap(
            canvasSize.width,
            canvasSize.height,
            Bitmap.Config.ARGB_8888
        )
        val previewCanvas = Canvas(previewBitmap)
        // Sized to the object's bounds in image pixels, truncated to ints, so the saved mask
        // matches the object's real size.
        val scaleMaskBitmap = Bitmap.createBitmap(
            objectBounds.width().toInt(),
            objectBounds.height().toInt(),
            Bitmap.Config.ARGB_8888
        )
        val scaleCanvas = Canvas(scaleMaskBitmap)
        // Reads the top-left maskInputSize square of the model output and stretches it into the
        // bitmap, less a lastMaskSize border on each side.
        scaleCanvas.drawBitmap(
            maskSrcBitmap,
            Rect(
                0,
                0,
                maskInputSize,
                maskInputSize
            ),
            Rect(
                lastMaskSize,
                lastMaskSize,
                scaleMaskBitmap.width - lastMaskSize,
                scaleMaskBitmap.height - lastMaskSize
            ),
            Paint()
        )
        // Places the object mask at its position and size on a canvas-sized bitmap so the preview
        // lines up with what the screen shows.
        previewCanvas.drawBitmap(
            scaleMaskBitmap,
            Rect(
                0,
                0,
                scaleMaskBitmap.width,
                scaleMaskBitmap.height
            ),
            objectShowBounds,
            Paint()
        )
        // Doubled in both directions; all drawing below happens at this size.
        val scale2 = Bitmap.createScaledBitmap(previewBitmap, previewBitmap.width * 2, previewBitmap.height * 2, true)

        // Only the input is set here; the edge bitmap is rendered when bitmapWithFilterApplied is
        // read further down.
        maskGlRenderer.setImage(scale2)
        val canvasMaskBitmap = scale2.copy(Bitmap.Config.ARGB_8888, true)
        val canvasMaskBitmapCanvas = Canvas(canvasMaskBitmap)
        val canvasMaskBitmapPaint = Paint()
        canvasMaskBitmapPaint.flags = Paint.ANTI_ALIAS_FLAG
        canvasMaskBitmapPaint.isAntiAlias = true
        canvasMaskBitmapPaint.strokeJoin = Paint.Join.ROUND
        canvasMaskBitmapPaint.strokeCap = Paint.Cap.ROUND
        canvasMaskBitmapPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        canvasMaskBitmapCanvas.drawBitmap(scale2, 0f, 0f, canvasMaskBitmapPaint)
        // SRC_IN recolors every pixel that has alpha and keeps that alpha, turning the mask shape
        // into a flat tinted fill.
        canvasMaskBitmapCanvas.drawColor(Color.parseColor("#332EFFAB"), PorterDuff.Mode.SRC_IN)
        val maskWidthScale = canvasMaskBitmapCanvas.width.toFloat()
        val maskHeightScale = canvasMaskBitmapCanvas.height.toFloat()
        val pcMask = Paint()
        pcMask.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        // Drawing inside a separate layer lets SRC replace pixels within the layer only; on
        // restore the layer is blended onto the fill with SRC_OVER.
        val tmpCounter = canvasMaskBitmapCanvas.saveLayer(0f, 0f, maskWidthScale, maskHeightScale, pcMask)
        val bitmapOut = maskGlRenderer.bitmapWithFilterApplied
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        canvasMaskBitmapCanvas.drawBitmap(bitmapOut, 0f, 0f, paint)
        // SRC_ATOP recolors only where the edge bitmap left alpha, so the outline takes the second
        // color.
        canvasMaskBitmapCanvas.drawColor(Color.parseColor("#FF2EFFAB"), PorterDuff.Mode.SRC_ATOP)
        // Restoring composites the outline over the tinted fill.
        canvasMaskBitmapCanvas.restoreToCount(tmpCounter)

        saveMaskPreviews(objectBitmap, projectDir, snapshotId, scaleMaskBitmap, canvasMaskBitmap)

        return canvasMaskBitmap
    }

    // Writes the object mask and its preview into the snapshot's data folder
    private fun saveMaskPreviews(
        imagePath: String,
        projectDir: String,
        snapshotId: String,
        maskBitmap: Bitmap,
        resultImage: Bitmap
    ) {
        // mkdir makes only the last folder, so projectDir must already exist; an existing folder
        // is left as is and the files in it are overwritten.
        val dataDir = File("$projectDir/${snapshotId}_data")
        dataDir.mkdir()
        val maskFile = File("$dataDir/object_mask.png")
        FileOutputStream(maskFile).use { out ->
            maskBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        // The preview is written as PNG, so its transparency outside the mask is kept.
        val previewFile = File("$dataDir/preview_object_mask.png")
        FileOutputStream(previewFile).use { out ->
            resultImage.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }

    /**
     * Grows the rect by 30% of its width on the left and right and 30% of its height on top and
     * bottom: a 100x50 rect at (200,200) gets expandX 30 and expandY 15 and becomes
     * (170,185)-(330,265). The result can pass the image edge, so callers intersect it afterwards.
     */
    private fun expandRect(maskBound: Rect): Rect {
        val expandXPercent = 0.3f
        val expandYPercent = 0.3f

        // Calculate absolute expansion values
        val expandX = (maskBound.width() * expandXPercent).toInt()
        val expandY = (maskBound.height() * expandYPercent).toInt()

        // Apply the expansion to the bounding box
        val expandedBounds = Rect(maskBound)
        expandedBounds.inset(-expandX, -expandY)
        return expandedBounds
    }

    /**
     * Same 30% growth as expandRect; handleGenerateMaskAiDetect clamps the result to the canvas
     * afterwards.
     */
    private fun expandRectWithSize(maskBound: Rect, width: Int, height: Int): Rect {
        val expandXPercent = 0.3f
        val expandYPercent = 0.3f

        // Calculate absolute expansion values
        val expandX = (maskBound.width() * expandXPercent).toInt()
        val expandY = (maskBound.height() * expandYPercent).toInt()

        val expandedBounds = Rect(maskBound)
        expandedBounds.inset(-expandX, -expandY)

        return expandedBounds
    }

    /**
     * Draws the brush strokes, in list order, as white round-capped lines on a transparent
     * image-sized bitmap. A stroke in add mode paints; any other stroke clears what earlier
     * strokes painted along its line, so later erasing strokes cut into earlier ones.
     */
    private fun drawPathsToBitmap(
        pathList: List<Map<*, *>>,
        imageWidth: Int,
        imageHeight: Int
    ): Bitmap {
        // Create an empty bitmap with the same size as the original image
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE

        // Loop through each path in the list and draw it on the bitmap
        for (data in pathList) {
            // Each stroke is a flat list of alternating x and y values in image pixels; the
            // unchecked cast only fails when an element is read.
            val paths = data["paths"] as List<Double>?
            val strokeWidth = (data["strokeWidth"] as Double?)
            // A missing or false addMode means the stroke erases.
            val addMode = data["addMode"] as Boolean? == true
            paint.xfermode = if (addMode) PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            else PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            // A missing width becomes 0, which Android draws as a one-pixel hairline.
            paint.strokeWidth = strokeWidth?.toFloat() ?: 0f
            val path = Path()
            if (paths != null && paths.isNotEmpty()) {
                path.moveTo(paths[0].toFloat(), paths[1].toFloat())
                // The repeated first point gives a stroke with only one point a segment of its
                // own, so the round cap paints a dot there.
                path.lineTo(paths[0].toFloat(), paths[1].toFloat())
                // Steps through the remaining points two values at a time, one lineTo per point.
                for (i in (2..paths.lastIndex) step 2) {
                    path.lineTo(paths[i].toFloat(), paths[i + 1].toFloat())
                }
            }
            // A stroke with no points draws an empty path, which leaves the bitmap unchanged.
            canvas.drawPath(path, paint)
        }
        return bitmap
    }

    /**
     * Prepares the background crop and mask for the AI-detect flow. On a Default-dispatcher
     * coroutine it measures the object's preview mask, grows the bounds by 30% and clamps them to
     * the canvas, stores that rect in cropRect for the unstretch call, maps it to image pixels,
     * decodes and scales that part of the photo, and scales the blurred mask crop to the same
     * size. Replies with JPEG image and mask bytes.
     */
    private fun handleGenerateMaskAiDetect(
        call: MethodCall,
        result: Result
    ) {
        val srcPath = call.argument<String?>("imagePath")
        val projectDir = call.argument<String>("projectDir")
        val snapshotId = call.argument<String>("snapshotId")
        val objectId = call.argument<String>("objectId")
        val objectAreaBounds = call.argument<List<Double>?>("objectBound")
        val tool = call.argument<String?>("tool")
        if (srcPath != null && objectAreaBounds != null && projectDir != null && snapshotId != null && objectId != null && tool != null) {
            // Guards against an empty bounds list; the four-value RectF below needs the list to
            // hold at least four numbers.
            if (objectAreaBounds.isEmpty()) {
                result.error("404", "objectAreaBounds is empty", null)
                return
            }
            CoroutineScope(Dispatchers.Default).launch {
                // Lấy kích thước ảnh gốc
                val imageSize = ImageLoader.readImageSize(srcPath)
                val originObjectAreaBounds = RectF(
                    objectAreaBounds[0].toFloat(),
                    objectAreaBounds[1].toFloat(),
                    objectAreaBounds[2].toFloat(),
                    objectAreaBounds[3].toFloat(),
                )
                
                // Tạo đường dẫn đến mask file
                val maskBitmapPath = "$projectDir/${snapshotId}_objects/preview_mask_${objectId}.png"
                
                // Tính toán rect để crop
                val maskBitmap = BitmapFactory.decodeFile(maskBitmapPath)
                // Bounds are taken in the mask file's pixels, which this flow treats as canvas
                // units.
                val maskBound = computeMaskBounds(maskBitmap)
                // The full mask is released once measured; the crop further down is decoded again
                // from the file with a region decoder.
                maskBitmap.recycle()
                
                val expandMaskBoundWithImageSize = expandRectWithSize(
                    maskBound,
                    imageSize.width,
                    imageSize.height
                )
                // Clamped to the 896 canvas, not to the image, because the rect is still in canvas
                // units.
                expandMaskBoundWithImageSize.intersect(0, 0, canvasSize, canvasSize)
                
                // Lưu cropRect để sử dụng cho blend
                cropRect = expandMaskBoundWithImageSize
                
                // Tính toán rect crop cho background image
                val left = ((expandMaskBoundWithImageSize.left * imageSize.width) / canvasSize)
                val top = ((expandMaskBoundWithImageSize.top * imageSize.height) / canvasSize)
                val right = ((expandMaskBoundWithImageSize.right * imageSize.width) / canvasSize)
                val bottom = ((expandMaskBoundWithImageSize.bottom * imageSize.height) / canvasSize)
                val cropRect = Rect(left, top, right, bottom)
                
                // Tính toán scale factor cho background
                val maxSize = if (tool == "erase") 1024f else 768f
                val needRescale = cropRect.width() > maxSize || cropRect.height() > maxSize
                val backgroundMatrix = Matrix()
                if (needRescale) {
                    // Scales by the longer side so both fit: a 2048x1000 crop for erase gets
                    // 1024/2048 = 0.5 and becomes 1024x500.
                    if (cropRect.width() > cropRect.height()) {
                        val scale = maxSize / cropRect.width().toFloat()
                        backgroundMatrix.setScale(scale, scale)
                    } else {
                        val scale = maxSize / cropRect.height().toFloat()
                        backgroundMatrix.setScale(scale, scale)
                    }
                }
                
                // Tạo background từ origin image
                val regionDecoder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    BitmapRegionDecoder.newInstance(srcPath)
                } else {
                    BitmapRegionDecoder.newInstance(srcPath, false)
                }
                // Decodes only the cropped part of the photo, so the full image never has to be
                // loaded.
                val cropBitmap = regionDecoder.decodeRegion(
                    cropRect,
                    BitmapFactory.Options()
                )
                regionDecoder.recycle()
                // Applies the scale, or copies as is when no rescale is needed; filtering is off.
                val backgroundBitmap = Bitmap.createBitmap(
                    cropBitmap,
                    0,
                    0,
                    cropBitmap.width,
                    cropBitmap.height,
                    backgroundMatrix,
                    false
                )
                
                // Tạo cropMask từ preview_mask file
                val maskRegionDecoder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    BitmapRegionDecoder.newInstance(maskBitmapPath)
                } else {
                    BitmapRegionDecoder.newInstance(maskBitmapPath, false)
                }
                // Mask region in canvas units, cut from the same file that was measured above.
                val cropMaskBitmap = maskRegionDecoder.decodeRegion(
                    expandMaskBoundWithImageSize,
                    BitmapFactory.Options()
                )
                maskRegionDecoder.recycle()
                
                // Blur mask
                val maxRadius = maxOf(
                    minOf(
                        expandMaskBoundWithImageSize.width() * 0.05f,
                        expandMaskBoundWithImageSize.height() * 0.05f,
                        25f
                    ), 1f
                )
                val blurredCropMask = blurMask(cropMaskBitmap, radius = maxRadius)

                // Scale mask to match background size
                val scaleMatrix = Matrix()
                // Maps the canvas-sized mask crop onto the background's size: a 224x224 canvas
                // rect with a 768x768 background gives a scale of 768/224, about 3.43 on each
                // axis.
                scaleMatrix.setScale(
                    backgroundBitmap.width.toFloat() / expandMaskBoundWithImageSize.width(),
                    backgroundBitmap.height.toFloat() / expandMaskBoundWithImageSize.height()
                )
                // Filtering is on here, unlike the background, so the enlarged mask edge stays
                // smooth.
                val scaledMask = Bitmap.createBitmap(
                    blurredCropMask,
                    0,
                    0,
                    blurredCropMask.width,
                    blurredCropMask.height,
                    scaleMatrix,
                    true
                )

                val backgroundBytes = BitmapEncoder.toByteArray(backgroundBitmap, Bitmap.CompressFormat.JPEG)
                val maskBytes = BitmapEncoder.toByteArray(scaledMask, Bitmap.CompressFormat.JPEG)

                val map = mapOf(
                    "image" to backgroundBytes,
                    "mask" to maskBytes
                )

                // The reply is sent from the background coroutine once both encodings are done.
                result.success(map)
            }
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }


    /**
     * Prepares the background crop and mask for brush strokes. It draws the strokes as white on
     * black at full image size, has maskJob encode that layer as PNG into maskBytes for the
     * unstretch calls, measures and grows the mask bounds into cropRect in image pixels, and
     * replies with the image and mask cut to that rect and scaled to the size limit.
     */
    private fun handleGenerateMaskEraser(
        call: MethodCall,
        result: Result
    ) {
        val srcPath = call.argument<String?>("imagePath")
        val pathList = call.argument<List<Map<*, *>>?>("pathList")
        val tool = call.argument<String?>("tool")
        if (srcPath != null && pathList != null && tool != null) {
            val imageSize = ImageLoader.readImageSize(srcPath)
            val maskBitmap = drawPathsToBitmap(pathList, imageSize.width, imageSize.height)
            this.maskBitmap = maskBitmap
            // The strokes go over an opaque black layer, so painted areas become white, erased
            // areas black, and the layer has no transparency.
            val maskLayer = Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(maskLayer)
            maskCanvas.drawColor(Color.BLACK)

            val paintAdd = Paint()
            paintAdd.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            maskCanvas.drawBitmap(maskBitmap, 0f, 0f, paintAdd)

            // Encoding runs in the background while this call goes on; the unstretch calls join
            // maskJob before reading maskBytes.
            maskJob = CoroutineScope(Dispatchers.Default).launch {
                setMaskBytes(
                    BitmapEncoder.toByteArray(
                        maskLayer,
                        Bitmap.CompressFormat.PNG
                    )
                )
            }
            // Bounds are measured on a separate immutable copy of the layer.
            val mask = maskLayer.copy(Bitmap.Config.ARGB_8888, false)
            val maskBound = computeMaskBounds(mask)
            val expandMaskBound = expandRect(maskBound)
            // Clamped to the image, since the 30% growth can pass its edges.
            expandMaskBound.intersect(0, 0, imageSize.width, imageSize.height)
            this.cropRect = expandMaskBound
            // Same size limit as handleGenerateMaskAiDetect: 1024 for erase, 768 otherwise,
            // applied through the longer side.
            val maxSize = if (tool == "erase") 1024f else 768f
            val needRescale = expandMaskBound.width() > maxSize || expandMaskBound.height() > maxSize
            val matrix = Matrix()
            if (needRescale) {
                if (expandMaskBound.width() > expandMaskBound.height()) {
                    val scale = maxSize / expandMaskBound.width().toFloat()
                    matrix.setScale(scale, scale)
                } else {
                    val scale = maxSize / expandMaskBound.height().toFloat()
                    matrix.setScale(scale, scale)
                }
            }
            val regionDecoder = BitmapRegionDecoder.newInstance(srcPath, false)
            val cropBitmap = regionDecoder.decodeRegion(expandMaskBound, BitmapFactory.Options())
            regionDecoder.recycle()
            val backgroundBitmap = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.width, cropBitmap.height, matrix, false)
            // The mask is cut with the same rect and matrix as the background, so both replies
            // have the same pixel size.
            val cropMaskBitmap = Bitmap.createBitmap(maskLayer, expandMaskBound.left, expandMaskBound.top, expandMaskBound.width(), expandMaskBound.height(), matrix, false)
            val backgroundBytes = BitmapEncoder.toByteArray(backgroundBitmap, Bitmap.CompressFormat.JPEG)
            val cropMaskBytes = BitmapEncoder.toByteArray(cropMaskBitmap, Bitmap.CompressFormat.JPEG)

            val map = mapOf(
                "image" to backgroundBytes,
                "mask" to cropMaskBytes,
            )
            result.success(map)
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    /**
     * Same flow as handleGenerateMaskEraser, but the mask comes from buildObjectMask, which places
     * the object's mask file into the image at objectBound and starts the maskBytes encoding
     * itself.
     */
    private fun handleGenerateMaskObject(
        call: MethodCall,
        result: Result
    ) {
        val srcPath = call.argument<String?>("imagePath")
        val projectDir = call.argument<String?>("projectDir")
        val snapshotId = call.argument<String?>("snapshotId")
        val objectMaskPath = call.argument<String?>("objectMaskPath")
        val tool = call.argument<String?>("tool")
        val objectAreaBounds = call.argument<List<Double>?>("objectBound")
        if (srcPath != null && objectAreaBounds != null && projectDir != null && snapshotId != null && objectMaskPath != null && tool != null) {
            val imageSize = ImageLoader.readImageSize(srcPath)
            val originObjectAreaBounds = RectF(
                objectAreaBounds[0].toFloat(),
                objectAreaBounds[1].toFloat(),
                objectAreaBounds[2].toFloat(),
                objectAreaBounds[3].toFloat(),
            )

            // A mask file that cannot be decoded gives success(null) rather than an error.
            val maskSrcBitmap = buildObjectMask(
                srcPath,
                objectMaskPath,
                imageSize,
                originObjectAreaBounds
            ) ?: run {
                result.success(null)
                return
            }
            
            val maskBound = computeMaskBounds(maskSrcBitmap)
            val expandMaskBound = expandRect(maskBound)
            expandMaskBound.intersect(0, 0, imageSize.width, imageSize.height)
            // Stored in image pixels for handleUnStretchAnImage and handleUnStretchImages.
            this.cropRect = expandMaskBound
            val maxSize = if (tool == "erase") 1024f else 768f
            val needRescale = expandMaskBound.width() > maxSize || expandMaskBound.height() > maxSize
            val matrix = Matrix()
            if (needRescale) {
                if (expandMaskBound.width() > expandMaskBound.height()) {
                    val scale = maxSize / expandMaskBound.width().toFloat()
                    matrix.setScale(scale, scale)
                } else {
                    val scale = maxSize / expandMaskBound.height().toFloat()
                    matrix.setScale(scale, scale)
                }
            }
            val regionDecoder = BitmapRegionDecoder.newInstance(srcPath, false)
            val cropBitmap = regionDecoder.decodeRegion(expandMaskBound, BitmapFactory.Options())
            regionDecoder.recycle()
            val backgroundBitmap = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.width, cropBitmap.height, matrix, false)
            // The object mask has the image's size, so the crop reads it at the same rect as the
            // photo.
            val cropMaskBitmap = Bitmap.createBitmap(maskSrcBitmap, expandMaskBound.left, expandMaskBound.top, expandMaskBound.width(), expandMaskBound.height(), matrix, false)
            val backgroundBytes = BitmapEncoder.toByteArray(backgroundBitmap, Bitmap.CompressFormat.JPEG)
            val cropMaskBytes = BitmapEncoder.toByteArray(cropMaskBitmap, Bitmap.CompressFormat.JPEG)
            val map = mapOf(
                "image" to backgroundBytes,
                "mask" to cropMaskBytes,
            )
            result.success(map)
        } else {
            result.error("404", "Can't read arguments", null)
        }
    }

    /**
     * Turns an object mask file into a full-image mask: cleaned up, stretched into
     * objectAreaBounds, blurred and thresholded, whitened, merged with a second whitened copy
     * placed behind it, then passed through applyMaskFilter. Also starts maskJob, which stores the
     * result as JPEG bytes. Returns null only when the file cannot be decoded.
     */
    private fun buildObjectMask(
        imagePath: String,
        objectMaskPath: String,
        imageSize: Size,
        objectAreaBounds: RectF
    ): Bitmap? {
        val maskBitmap = BitmapFactory.decodeFile(objectMaskPath) ?: return null
        val gpuImage = GPUImage(context)
        // MaskCleanupFilter runs on the mask file before it is placed.
        gpuImage.setFilter(MaskCleanupFilter())
        gpuImage.setImage(maskBitmap)
        val maskSrcBitmap = gpuImage.bitmapWithFilterApplied
        val blurMaskFilter = GPUImage(context)
        val glFilters3 = listOf(
            GPUImageGaussianBlurFilter(1f),
            GPUImageLuminanceThresholdFilter(0.2f),
        )
        blurMaskFilter.setFilter(GPUImageFilterGroup(glFilters3))

        // Transparent layer the size of the image; only objectAreaBounds receives mask pixels.
        val maskLayer = Bitmap.createBitmap(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888)
        val maskCanvas = Canvas(maskLayer)
        val paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        // ADD sums the mask with what is under it, which on the empty layer leaves the mask's own
        // pixels.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        val src = Rect(0, 0, maskSrcBitmap.width, maskSrcBitmap.height)
        maskCanvas.drawBitmap(maskSrcBitmap, src, objectAreaBounds, paint)
        
        // A 1-pixel blur then a threshold of 0.2 give a hard-edged copy of the placed mask.
        blurMaskFilter.setImage(maskLayer)
        val maskCanvasSrcBitmap = blurMaskFilter.bitmapWithFilterApplied
        val paintAltaAlpha = Paint()
        paintAltaAlpha.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        // SRC overwrites the layer with the thresholded copy, alpha included.
        maskCanvas.drawBitmap(maskCanvasSrcBitmap, 0f, 0f, paintAltaAlpha)
        // SRC_IN makes every pixel that has alpha white and keeps that alpha.
        maskCanvas.drawColor(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN)

        val maskWidthScale = imageSize.width.toFloat()
        val maskHeightScale = imageSize.height.toFloat()
        val pcMask = Paint()
        pcMask.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        // The layer is drawn with DST_OVER on restore, so what is drawn inside it ends up behind
        // the thresholded mask.
        val tmpCounter = maskCanvas.saveLayer(0f, 0f, maskWidthScale, maskHeightScale, pcMask)
        val paint12 = Paint()
        paint12.flags = Paint.ANTI_ALIAS_FLAG
        paint12.isAntiAlias = true
        paint12.strokeJoin = Paint.Join.ROUND
        paint12.strokeCap = Paint.Cap.ROUND
        paint12.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        // A second, unthresholded copy of the mask at the same place, whitened the same way before
        // the restore.
        maskCanvas.drawBitmap(maskSrcBitmap, src, objectAreaBounds, paint12)
        maskCanvas.drawColor(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN)
        maskCanvas.restoreToCount(tmpCounter)

        val bitmap = applyMaskFilter(maskLayer)
        // The encoding runs in the background; the unstretch calls join maskJob before reading
        // maskBytes.
        maskJob = CoroutineScope(Dispatchers.Default).launch {
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            val imageBytes = bos.toByteArray()
            setMaskBytes(imageBytes)
        }
        return bitmap
    }

    /**
     * Cuts the object's region from the photo, scales it to the 512 square, marks the user's
     * strokes on it through BrushMasks, and runs model on the result. When the model's flow gives
     * a mask, composeObjectPreview draws and saves the preview files, and the reply carries
     * timings only. All the work after the crop runs on a background coroutine.
     */
    private fun handleObjectDetectionMlKit(
        call: MethodCall,
        result: Result
    ) {
        val srcPath = call.argument<String?>("imagePath")
        val projectDir = call.argument<String?>("projectDir")
        val snapshotId = call.argument<String?>("snapshotId")
        val objectMaskPath = call.argument<String?>("objectMaskPath")
        val previewObjectMaskPath = call.argument<String?>("previewObjectMaskPath")
        val pathList = call.argument<List<Map<*, *>>?>("pathList")
        val objectAreaBounds = call.argument<List<Double>?>("objectAreaBounds")
        val objectAreaBoundsInCanvas = call.argument<List<Double>?>("objectAreaBoundsInCanvas")
        val canvasSize = call.argument<List<Double>?>("canvasSize")

        if (srcPath != null
            && objectAreaBounds != null
            && objectAreaBoundsInCanvas != null
            && canvasSize != null
            && pathList != null
            && projectDir != null
            && snapshotId != null
            && objectMaskPath != null
            && previewObjectMaskPath != null
        ) {
            val imageSize = ImageLoader.readImageSize(srcPath)
            val width = imageSize.width
            val height = imageSize.height
            val originObjectAreaBounds = RectF(
                objectAreaBounds[0].toFloat(),
                objectAreaBounds[1].toFloat(),
                objectAreaBounds[2].toFloat(),
                objectAreaBounds[3].toFloat(),
            )
            val originObjectAreaBoundsInCanvas = RectF(
                objectAreaBoundsInCanvas[0].toFloat(),
                objectAreaBoundsInCanvas[1].toFloat(),
                objectAreaBoundsInCanvas[2].toFloat(),
                objectAreaBoundsInCanvas[3].toFloat(),
            )
            // Canvas width and height are truncated to whole pixels.
            val canvasSizeFormatted = Size(canvasSize[0].toInt(), canvasSize[1].toInt())
            val pre = System.currentTimeMillis()
            val regionDecoder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(srcPath)
            } else {
                // Before Android 12 the decoder is made with isShareable set to true.
                BitmapRegionDecoder.newInstance(srcPath, true)
            }
            val inputBitmap = Rect()
            // roundOut widens the float bounds to whole pixels so the whole object is included.
            originObjectAreaBounds.roundOut(inputBitmap)
            val objectBitmap = regionDecoder.decodeRegion(inputBitmap, BitmapFactory.Options())
            regionDecoder.recycle()
            // Scaled to 512x512 regardless of the object's aspect ratio.
            val scaleInput = Bitmap.createScaledBitmap(
                objectBitmap,
                maskInputSize,
                maskInputSize,
                true
            )

            val matrix = Matrix()
            val srcRect = RectF(originObjectAreaBounds)
            // Both rects are shrunk by a sixth on each side, so the matrix equals the full bounds
            // to 512 mapping: for bounds 1000 to 1600 in x, image x 1300 maps to (1300 - 1000) /
            // 600 * 512 = 256.
            srcRect.inset(originObjectAreaBounds.width() * 0.16666666f, originObjectAreaBounds.height() * 0.16666666f)
            val inputBounds = Rect(0, 0, maskInputSize, maskInputSize)
            val dstRect = RectF(inputBounds)
            dstRect.inset(maskInputSize * 0.16666666f, maskInputSize * 0.16666666f)
            matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL)
            val path = Path()
            // Every stroke is added to one path in image pixels, each as a separate subpath
            // starting with a dot segment.
            for (data in pathList) {
                val paths = data["paths"] as? List<Double>
                if (paths != null && paths.isNotEmpty()) {
                    path.moveTo(paths[0].toFloat(), paths[1].toFloat())
                    path.lineTo(paths[0].toFloat(), paths[1].toFloat())
                    for (i in (2..paths.lastIndex) step 2) {
                        path.lineTo(paths[i].toFloat(), paths[i + 1].toFloat())
                    }
                }
            }
            // Moves the strokes into the 512 square so they line up with scaleInput.
            path.transform(matrix)
            val inputData = BrushMasks.applyPathMask(
                scaleInput,
                path
            )

            val timePre = System.currentTimeMillis()
            CoroutineScope(Dispatchers.Default).launch {
                val timePost = System.currentTimeMillis()
                val getMask = model?.detectObjects(inputData)
                // collectLatest cancels the work for a value when a newer one arrives before it
                // finishes.
                getMask?.collectLatest {
                    val collectTime = System.currentTimeMillis()
                    // A null emission is answered with success(null) on the main thread.
                    if (it == null) {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@collectLatest
                    }
                    val composeStart = System.currentTimeMillis()
                    composeObjectPreview(
                        srcPath,
                        projectDir,
                        snapshotId,
                        objectMaskPath,
                        previewObjectMaskPath,
                        it,
                        originObjectAreaBounds,
                        originObjectAreaBoundsInCanvas,
                        canvasSizeFormatted,
                        Size(width, height)
                    )
                    val composeEnd = System.currentTimeMillis()
                    val compressStart = System.currentTimeMillis()
                    withContext(Dispatchers.Main) {
                        // pre is the time spent preparing the input, run the time from coroutine
                        // start to the model's value, post the time spent composing and saving the
                        // preview.
                        result.success(
                            mapOf(
                                "pre" to (timePre - pre),
                                "run" to (collectTime - timePost),
                                "post" to (composeEnd - composeStart),
                            )
                        )
                        // Times only the reply itself; no compression happens between
                        // compressStart and this line.
                        Log.d(TAG, "Compress mask result: ${System.currentTimeMillis() - compressStart} ms")
                    }
                }
            }
        } else {
            result.success(null)
        }
    }


    /**
     * Decodes the file at file and writes it as JPEG quality 100 to the path given as
     * originalFile, replacing whatever is there. orientation must be present for the write to
     * happen but does not change the output.
     */
    private fun handleSaveImageToFolder(call: MethodCall, result: Result) {
        val file = call.argument<String?>("file")
        val originalFile = call.argument<String?>("originalFile")
        val orientation = call.argument<Int?>("orientation")

        if (file != null && originalFile != null && orientation != null) {
            val finalName = File(originalFile)
            val bm = ImageLoader.loadBitmap(file)
            // outputStream creates or truncates the file, and use closes it even if compress
            // throws.
            finalName.outputStream().use { out ->
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
            result.success(true)
        } else {
            result.success(null)
        }
    }

    /**
     * Writes a bitmap at quality 100 into a folder under the external cache and returns its path.
     * An existing file of the same name is replaced.
     */
    private fun saveBitmapToCache(
        bitmap: Bitmap, filename: String, format: Bitmap.CompressFormat,
        folder: String
    ): String {
        // !! throws when the plugin is not attached or the external cache is unavailable; mkdirs
        // creates any missing nested folders.
        val cacheDir = context!!.externalCacheDir!!.absolutePath + "/$folder/"
        val dir = File(cacheDir)
        dir.mkdirs()
        // JPEG and PNG get their own extensions; every other format is named webp.
        val fileExtension = when (format) {
            Bitmap.CompressFormat.JPEG -> "jpg"
            Bitmap.CompressFormat.PNG -> "png"
            else -> "webp"
        }
        val finalFilename = "$filename.$fileExtension"
        val file = File(dir, finalFilename)
        FileOutputStream(file).use { out ->
            bitmap.compress(format, 100, out)
        }
        return file.path
    }

    /**
     * Called from background coroutines started by the eraser and object generators; readers join
     * maskJob first so they see the finished bytes.
     */
    private fun setMaskBytes(imageBytes: ByteArray) {
        this.maskBytes = imageBytes
    }
}
