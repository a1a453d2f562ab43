// Stand-in for ML Kit subject segmentation
// (com.google.mlkit.vision.segmentation.subject.SubjectSegmentation, not served). Not the real thing.
package com.google.mlkit.vision.segmentation.subject

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}
