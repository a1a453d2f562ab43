package operators

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * One pass over an ARGB bitmap: answers a new bitmap, or null when it cannot run. The input is
 * never changed.
 */
interface Operator {
    fun apply(bitmap: Bitmap): Bitmap?
}

/**
 * Applies [operators] in order; null as soon as one gives null.
 */
class OperatorChain(private val operators: List<Operator>) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? {
        return operators.fold(bitmap) { current, operator -> operator.apply(current) ?: return null }
    }
}

/**
 * A new ARGB_8888 bitmap of the same size whose every pixel (a non-premultiplied colour int) is
 * [transform] of the pixel at the same place.
 */
fun Bitmap.mapPixels(transform: (Int) -> Int): Bitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    for (i in pixels.indices) pixels[i] = transform(pixels[i])
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

/** The pixel with its alpha replaced by [alpha], taken into 0..255. */
internal fun withAlpha(pixel: Int, alpha: Float): Int =
    (alpha.roundToInt().coerceIn(0, 255) shl 24) or (pixel and 0xFFFFFF)

/**
 * Smooths by scaling down [factor] times and back up to the size it had, both with filtering. A
 * factor of 1 or less leaves it.
 */
class ResizeOp(private val factor: Int) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? {
        if (factor <= 1) return bitmap
        val small = Bitmap.createScaledBitmap(
            bitmap, (bitmap.width / factor).coerceAtLeast(1), (bitmap.height / factor).coerceAtLeast(1), true
        )
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}

/** Alpha times [gain], capped at 255. */
class NormalizeOp(private val gain: Float) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? = bitmap.mapPixels { withAlpha(it, (it ushr 24) * gain) }
}

/** Alpha times [factor]. */
class ScaleOp(private val factor: Float) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? = bitmap.mapPixels { withAlpha(it, (it ushr 24) * factor) }
}

/** Any alpha above 0 becomes opaque. */
class ClampOp : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? = bitmap.mapPixels { if (it ushr 24 > 0) it or (0xFF shl 24) else it }
}
