// Stand-in for OpenCV for Android (org.opencv.android.Utils), whose natives are Android's: the same
// conversions in Kotlin on the served org.openpnp:opencv jar. Not the real thing; only the members
// the app calls. Like the real short forms, the pixel memory (premultiplied RGBA) is copied as it
// is, both ways: alpha is neither un-premultiplied nor premultiplied.
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /**
     * Whether this host lays ARGB_8888 memory out as B, G, R, A (Robolectric's native graphics on
     * Linux does) rather than R, G, B, A as on a device.
     */
    private val hostIsBgra: Boolean by lazy {
        val probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.BLUE) }
        val buffer = ByteBuffer.allocate(probe.byteCount)
        probe.copyPixelsToBuffer(buffer)
        buffer[0] == 0xFF.toByte()
    }

    /** Turns the host's pixel memory into a device's (and back): R and B swap places on a BGRA host. */
    private fun toDeviceOrder(bytes: ByteArray) {
        if (!hostIsBgra) return
        for (o in bytes.indices step 4) {
            val first = bytes[o]
            bytes[o] = bytes[o + 2]
            bytes[o + 2] = first
        }
    }

    /** Fills [mat] with the ARGB_8888 bitmap's pixel memory as an RGBA CV_8UC4 Mat of its height and width. */
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        require(bmp.config == Bitmap.Config.ARGB_8888) { "Bitmap config ${bmp.config} is not ARGB_8888" }
        val buffer = ByteBuffer.allocate(bmp.byteCount)
        bmp.copyPixelsToBuffer(buffer)
        val bytes = buffer.array()
        toDeviceOrder(bytes)
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /**
     * Writes an 8-bit Mat of the bitmap's size into the ARGB_8888 [bmp]'s pixel memory: RGBA with 4
     * channels, RGB (opaque) with 3, grey (opaque) with 1. Like the real call it also writes into an
     * immutable bitmap.
     */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val width = bmp.width
        val height = bmp.height
        val channels = mat.channels()
        require(bmp.config == Bitmap.Config.ARGB_8888) { "Bitmap config ${bmp.config} is not ARGB_8888" }
        require(mat.rows() == height && mat.cols() == width) {
            "Mat ${mat.cols()}x${mat.rows()} does not match bitmap ${width}x$height"
        }
        require(mat.depth() == CvType.CV_8U && channels in intArrayOf(1, 3, 4)) {
            "Mat type ${CvType.typeToString(mat.type())} is not CV_8UC1, CV_8UC3 or CV_8UC4"
        }
        val bytes = ByteArray(width * height * channels)
        mat.get(0, 0, bytes)
        val rgba = if (channels == 4) bytes else ByteArray(width * height * 4) {
            when {
                it % 4 == 3 -> 0xFF.toByte()
                channels == 1 -> bytes[it / 4]
                else -> bytes[it / 4 * 3 + it % 4]
            }
        }
        toDeviceOrder(rgba)
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))
    }
}
