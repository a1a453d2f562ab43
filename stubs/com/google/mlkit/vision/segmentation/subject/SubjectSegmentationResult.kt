// Stand-in for ML Kit subject segmentation
// (com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult, not served). Not the real
// thing; only the member the project calls.
package com.google.mlkit.vision.segmentation.subject

import java.nio.FloatBuffer

class SubjectSegmentationResult internal constructor(val foregroundConfidenceMask: FloatBuffer?)
