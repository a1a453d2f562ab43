// Stand-in for PyTorch Mobile's torchvision helpers (org.pytorch.torchvision.TensorImageUtils of
// pytorch_android_torchvision), standing in together with the org.pytorch stand-ins. The conversion
// itself is the real one.
package org.pytorch.torchvision

import android.graphics.Bitmap
import org.pytorch.Tensor

object TensorImageUtils {
    /**
     * The bitmap as a 1x3xHxW tensor: planar R, G, B, each value (channel / 255 - mean) / std.
     */
    @JvmStatic
    fun bitmapToFloat32Tensor(bitmap: Bitmap, normMeanRGB: FloatArray, normStdRGB: FloatArray): Tensor {
        require(normMeanRGB.size == 3) { "normMeanRGB length must be 3" }
        require(normStdRGB.size == 3) { "normStdRGB length must be 3" }
        val width = bitmap.width
        val height = bitmap.height
        val pixelsCount = width * height
        val pixels = IntArray(pixelsCount)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val out = FloatArray(3 * pixelsCount)
        for (i in 0 until pixelsCount) {
            val c = pixels[i]
            out[i] = ((c shr 16 and 0xff) / 255.0f - normMeanRGB[0]) / normStdRGB[0]
            out[pixelsCount + i] = ((c shr 8 and 0xff) / 255.0f - normMeanRGB[1]) / normStdRGB[1]
            out[2 * pixelsCount + i] = ((c and 0xff) / 255.0f - normMeanRGB[2]) / normStdRGB[2]
        }
        return Tensor.fromBlob(out, longArrayOf(1, 3, height.toLong(), width.toLong()))
    }
}
