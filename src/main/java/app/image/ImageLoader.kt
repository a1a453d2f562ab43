package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size

object ImageLoader {
    /** The image file's width and height, read from its header without decoding the pixels. */
    fun readImageSize(path: String): Size {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Size(options.outWidth, options.outHeight)
    }

    /** The decoded image file; throws when the path is null or the file does not decode. */
    fun loadBitmap(path: String?): Bitmap =
        BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("Can't decode image $path")
}
