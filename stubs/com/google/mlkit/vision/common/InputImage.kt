// Stand-in for ML Kit (com.google.mlkit.vision.common.InputImage of ML Kit vision-common, not
// served). Not the real thing: an image made from a bitmap.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmapInternal: Bitmap) {
    val width: Int = bitmapInternal.width
    val height: Int = bitmapInternal.height

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees == 0) { "Only rotation 0 is supported here" }
            return InputImage(bitmap)
        }
    }
}
