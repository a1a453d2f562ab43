// Stand-in for the RenderScript Intrinsics Replacement Toolkit
// (com.google.android.renderscript.Toolkit), which is not served: its blur is done with OpenCV here.
// Not the real thing; only the members the app calls.
package com.google.android.renderscript

import android.graphics.Bitmap
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object Toolkit {
    /**
     * A new bitmap of the input's size, Gaussian-blurred over (2·radius+1)² pixels with the
     * toolkit's sigma (0.4·radius + 0.6) and the edges clamped. radius must be 1..25.
     */
    fun blur(inputBitmap: Bitmap, radius: Int = 5): Bitmap {
        require(radius in 1..25) {
            "blur. The radius should be between 1 and 25. $radius provided."
        }
        OpenCVLoader.initDebug()
        val src = Mat()
        Utils.bitmapToMat(inputBitmap, src)
        val dst = Mat()
        val side = (2 * radius + 1).toDouble()
        val sigma = 0.4 * radius + 0.6
        Imgproc.GaussianBlur(src, dst, Size(side, side), sigma, sigma, Core.BORDER_REPLICATE)
        val output =
            Bitmap.createBitmap(inputBitmap.width, inputBitmap.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(dst, output)
        return output
    }
}
