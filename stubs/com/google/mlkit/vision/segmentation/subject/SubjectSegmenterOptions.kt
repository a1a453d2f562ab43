// Stand-in for ML Kit subject segmentation
// (com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions, not served). Not the real
// thing; only the members the project calls.
package com.google.mlkit.vision.segmentation.subject

class SubjectSegmenterOptions private constructor(val foregroundConfidenceMask: Boolean, val foregroundBitmap: Boolean) {
    class Builder {
        private var foregroundConfidenceMask = false
        private var foregroundBitmap = false

        fun enableForegroundConfidenceMask(): Builder = apply { foregroundConfidenceMask = true }

        fun enableForegroundBitmap(): Builder = apply { foregroundBitmap = true }

        fun build(): SubjectSegmenterOptions = SubjectSegmenterOptions(foregroundConfidenceMask, foregroundBitmap)
    }
}
