/*
 * Runs ML Kit subject segmentation on a bitmap and turns the foreground confidence mask into a
 * white-on-transparent ARGB_8888 mask bitmap, or null when too little is found. The constructor
 * builds the segmenter, queries module availability and starts a background run on a blank image
 * through runDetectionFlow. detectObjects wraps ML Kit's task callbacks in a
 * suspendCancellableCoroutine and emits exactly one value each time its flow is collected.
 */
package app.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ObjectDetector(private val context: Context) {
    private val tag = "ObjectDetector"
    /**
     * Assigned in init before the warm-up run starts, so detectObjects always sees a built
     * segmenter.
     */
    private var detector: SubjectSegmenter

    init {
        detector =
            SubjectSegmentation.getClient(SubjectSegmenterOptions.Builder().enableForegroundConfidenceMask().enableForegroundBitmap().build())
        val moduleInstallClient = ModuleInstall.getClient(context)
        moduleInstallClient.areModulesAvailable(detector)
        // Warm-up run on a blank image.
        runDetectionFlow()
    }

    /**
     * Each collection runs one segmentation and emits one result. The bitmap is wrapped with
     * rotation 0, so mask index i maps to pixel (i % w, i / w) in the output.
     */
    suspend fun detectObjects(bitmap: Bitmap): Flow<Bitmap?> = flow {
        val img = InputImage.fromBitmap(bitmap, 0)
        val w = img.width
        val h = img.height
        val size = w * h

        val pixels = IntArray(size)
        var index = 0
        while (index < size) {
            pixels[index] = Color.TRANSPARENT
            index++
        }
        // Every exit path resumes the coroutine: a missing mask, too little coverage, a task
        // failure or a thrown exception all yield null.
        val result = suspendCancellableCoroutine<Bitmap?> { cont ->
            try {
                detector.process(img)
                    .addOnSuccessListener { segmentation ->
                        val buf = segmentation.foregroundConfidenceMask ?: return@addOnSuccessListener cont.resume(null)

                        var coveredCount = 0
                        var confidence: Float
                        // Reads the mask buffer sequentially, one float per pixel, so it must hold
                        // at least w*h values. A confidence of exactly 0.5 counts as background.
                        for (sx in 0 until size) {
                            confidence = buf.get()
                            if (confidence > 0.5f) {
                                pixels[sx] = Color.WHITE
                                coveredCount++
                            } else
                                pixels[sx] = Color.TRANSPARENT
                        }

                        // Example: a 512x512 image has 262144 pixels, so at least 263 must pass
                        // (263/262144 ≈ 0.001003, while 262 gives ≈ 0.000999) for a mask to be
                        // returned.
                        if (coveredCount.toFloat() / (img.width * img.height) >= 0.001f)
                            Bitmap.createBitmap(pixels, img.width, img.height, Bitmap.Config.ARGB_8888)
                                .let {
                                    cont.resume(it)
                                }
                        else
                            cont.resume(null)
                    }.addOnFailureListener { ex ->
                        cont.resume(null)
                    }
            } catch (ex: Exception) {
                cont.resume(null)
            }
        }
        emit(result)
    }

    fun runDetectionFlow() {
        // The scope is created inline and not stored, so nothing in this class can cancel the run.
        // collectLatest with an empty body only drives the flow to completion.
        CoroutineScope(Dispatchers.Default).launch {
            // Blank 512x512 input; the result is not used.
            val sampleBm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)

            detectObjects(sampleBm).collectLatest {
            }
        }
    }
}
