package maskops

import android.graphics.Bitmap
import operators.Operator
import operators.mapPixels

/** Alpha of 128 or more becomes opaque white, the rest clear. */
class MaskFilterOp : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? = bitmap.mapPixels { if (it ushr 24 >= 128) -1 else 0 }
}

/** Channel [channel] (0 alpha, 1 red, 2 green, 3 blue) becomes the alpha of white. */
class ChannelOp(private val channel: Int) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? =
        bitmap.mapPixels { (((it ushr ((3 - channel) * 8)) and 0xFF) shl 24) or 0xFFFFFF }
}

/** The colour becomes the mask colour #2EFFAB; alpha is kept. */
class ColorMapOp : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? = bitmap.mapPixels { (it and (0xFF shl 24)) or 0x2EFFAB }
}
