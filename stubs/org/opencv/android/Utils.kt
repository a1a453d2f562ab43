// Stand-in for OpenCV for Android (org.opencv.android.Utils), whose natives are Android's: the same
// conversions in Kotlin on the served org.openpnp:opencv jar. Not the real thing; only the members
// the app calls. Pixels go through getPixels / setPixels, so alpha is not premultiplied.
package org.opencv.android

import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Fills [mat] with the bitmap's pixels as an RGBA CV_8UC4 Mat of its height and width. */
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val width = bmp.width
        val height = bmp.height
        val pixels = IntArray(width * height)
        bmp.getPixels(pixels, 0, width, 0, 0, width, height)
        // Android ints are ARGB; the Mat holds bytes R, G, B, A.
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val c = pixels[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /**
     * Writes an 8-bit Mat of the bitmap's size into [bmp]: RGBA with 4 channels, RGB (opaque) with
     * 3, grey (opaque) with 1. Like the real call it also writes into an immutable bitmap.
     */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val width = bmp.width
        val height = bmp.height
        val channels = mat.channels()
        require(mat.rows() == height && mat.cols() == width) {
            "Mat ${mat.cols()}x${mat.rows()} does not match bitmap ${width}x$height"
        }
        require(mat.depth() == CvType.CV_8U && channels in intArrayOf(1, 3, 4)) {
            "Mat type ${CvType.typeToString(mat.type())} is not CV_8UC1, CV_8UC3 or CV_8UC4"
        }
        val bytes = ByteArray(width * height * channels)
        mat.get(0, 0, bytes)
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            val o = i * channels
            val r = bytes[o].toInt() and 0xFF
            val g = if (channels == 1) r else bytes[o + 1].toInt() and 0xFF
            val b = if (channels == 1) r else bytes[o + 2].toInt() and 0xFF
            val a = if (channels == 4) bytes[o + 3].toInt() and 0xFF else 0xFF
            pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        if (bmp.isMutable) {
            bmp.setPixels(pixels, 0, width, 0, 0, width, height)
        } else {
            // setPixels refuses immutable bitmaps: lay the pixels out in a mutable one and copy its
            // memory over, as the real call writes the pixel memory directly.
            val staging = Bitmap.createBitmap(width, height, bmp.config ?: Bitmap.Config.ARGB_8888)
            staging.setPixels(pixels, 0, width, 0, 0, width, height)
            val buffer = ByteBuffer.allocate(staging.byteCount)
            staging.copyPixelsToBuffer(buffer)
            buffer.rewind()
            bmp.copyPixelsFromBuffer(buffer)
        }
    }
}
