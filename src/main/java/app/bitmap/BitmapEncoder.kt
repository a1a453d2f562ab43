package app.bitmap

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapEncoder {
    /** The bitmap encoded in [format] at quality 100. */
    fun toByteArray(bitmap: Bitmap, format: Bitmap.CompressFormat): ByteArray {
        val bos = ByteArrayOutputStream()
        bitmap.compress(format, 100, bos)
        return bos.toByteArray()
    }
}
