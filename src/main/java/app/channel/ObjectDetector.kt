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
    private var detector: SubjectSegmenter

    init {
        detector =
            SubjectSegmentation.getClient(SubjectSegmenterOptions.Builder().enableForegroundConfidenceMask().enableForegroundBitmap().build())
        val ex = ModuleInstall.getClient(context)
        ex.areModulesAvailable(detector)
        // Warm-up run on a blank image.
        runDetectionFlow()
    }

    suspend fun detectObjects(p: Bitmap): Flow<Bitmap?> = flow {
        val img = InputImage.fromBitmap(p, 0)
        val w = img.width
        val h = img.height
        val size = w * h

        val ip = IntArray(size)
        var ixy = 0
        while (ixy < size) {
            // Starts fully transparent; on success every entry is overwritten by the loop below.
            ip[ixy] = Color.TRANSPARENT
            ixy++
        }
        // Every path resumes with null instead of throwing, so each call emits exactly one value.
        val result = suspendCancellableCoroutine<Bitmap?> { cont ->
            try {
                detector.process(img)
                    .addOnSuccessListener { c ->
                        // A null output ends the call with a null emission.
                        val buf = c.foregroundConfidenceMask ?: return@addOnSuccessListener cont.resume(null)

                        var helper = 0
                        var p: Float
                        for (sx in 0 until size) {
                            // Reads one value per pixel in row order; above 0.5 becomes opaque
                            // white, the rest transparent.
                            p = buf.get()
                            if (p > 0.5f) {
                                ip[sx] = Color.WHITE
                                helper++
                            } else
                                ip[sx] = Color.TRANSPARENT
                        }

                        // A mask is returned only when at least 0.1% of pixels are set, e.g.
                        // 512x512 = 262144 pixels needs 263.
                        if (helper.toFloat() / (img.width * img.height) >= 0.001f)
                            Bitmap.createBitmap(ip, img.width, img.height, Bitmap.Config.ARGB_8888)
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
        // Launched in a fresh scope that nothing here cancels, so the run is fire-and-forget.
        CoroutineScope(Dispatchers.Default).launch {
            // Blank 512x512 input; the result is not used.
            val sampleBm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)

            detectObjects(sampleBm).collectLatest {
            }
        }
    }
}
