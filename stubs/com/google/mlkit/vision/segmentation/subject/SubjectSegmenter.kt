// Stand-in for ML Kit subject segmentation
// (com.google.mlkit.vision.segmentation.subject.SubjectSegmenter, not served). Not the real thing:
// no model runs; each pixel's foreground confidence is its luminance / 255.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Color
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi {
    /** A completed task with the confidence mask (row order), when the options enable it. */
    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        if (!options.foregroundConfidenceMask) return Tasks.forResult(SubjectSegmentationResult(null))
        val bitmap = image.bitmapInternal
        val pixels = IntArray(image.width * image.height)
        bitmap.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val confidences = FloatArray(pixels.size) {
            val c = pixels[it]
            (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f
        }
        return Tasks.forResult(SubjectSegmentationResult(FloatBuffer.wrap(confidences)))
    }
}
