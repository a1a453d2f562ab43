/*
 * Runs a segmentation engine on a bitmap, keeps its two result lists and exports per-object PNG
 * masks from them. Call detect first, because exportMasks otherwise sees empty lists and returns
 * an empty map. Each MaskPrediction is paired by id with a Prediction, then scaled, refined,
 * written to disk and collected in parallel coroutines.
 */
package app.mask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import app.channel.ScaleConfig
import app.mask2.MaskPrediction
import app.mask2.YoloSegmenter
import com.caltabex.objectdetection.Prediction
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class ObjectDetector(val applicationContext: Context) {

    private val tag = "AiDetectObjects"

    private val engine = YoloSegmenter(applicationContext)

    /**
     * Both lists are replaced together by detect, so exportMasks matches ids from the same run.
     */
    private var predictions: List<MaskPrediction> = emptyList()

    private var masks: List<Prediction> = emptyList()


    /**
     * Keys are prediction ids as strings. A prediction whose bitmap or refine step yields null is
     * skipped, so the map can hold fewer entries than there are predictions.
     */
    fun exportMasks(projectDir: String, snapshotId: String): Map<String, ByteArray> {
        val maskPreviewDir = File("$projectDir/${snapshotId}_objects")
        maskPreviewDir.mkdir()

        val map = mutableMapOf<String, ByteArray>()
        // Blocks the caller until every async task has finished, so the map is complete on return.
        runBlocking {
            predictions.map {
                CoroutineScope(Dispatchers.Default).async {

                    val mask = masks.firstOrNull { mask -> mask.id == it.id }

                    // With no matching id, an empty RectF goes to createMaskBitmap and refine.
                    val maskBox = mask?.rect ?: RectF()

                    val bitmap = it.createMaskBitmap(maskBox) ?: return@async

                    // For example, a 200 by 100 bitmap with scaleFactor 1.5 becomes 300 by 150.
                    val scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * ScaleConfig.scaleFactor).roundToInt(),
                        (bitmap.height * ScaleConfig.scaleFactor).roundToInt(),
                        true
                    )

                    val postScaleBitmap =
                        it.refine(scaledBitmap, applicationContext, maskBox, ScaleConfig.scaleFactor) ?: return@async

                    // PNG is lossless, so the quality argument of 100 has no effect.
                    fun compress(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                        it
                    }.toByteArray()


                    val bitmapByteArray = compress(postScaleBitmap)
                    withContext(Dispatchers.IO) {
                        FileOutputStream(File("${maskPreviewDir.path}/preview_mask_${it.id}.png")).use {
                            it.write(bitmapByteArray)
                        }
                    }

                    // Masks are produced concurrently on several threads
                    synchronized(map) {
                        map[it.id.toString()] = bitmapByteArray
                    }
                }
            }.awaitAll()
        }

        return map
    }

    fun detect(bitmapImage: Bitmap, params: List<Number>) {
        val result = engine.segment(bitmapImage, params)
        predictions = result.first
        masks = result.second
    }

    fun getPredictions(): List<MaskPrediction> {
        return predictions
    }

    fun getMasks(): List<Prediction> {
        return masks
    }
}
