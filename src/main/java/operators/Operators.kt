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
 * Smooths by shrinking [factor] times (each pixel the mean of its factor x factor block) and
 * growing back to the size it had with bilinear filtering. A factor of 1 or less leaves it.
 */
class ResizeOp(private val factor: Int) : Operator {
    override fun apply(bitmap: Bitmap): Bitmap? {
        if (factor <= 1) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val sw = ((w + factor - 1) / factor).coerceAtLeast(1)
        val sh = ((h + factor - 1) / factor).coerceAtLeast(1)
        // Channel c (0 blue, 1 green, 2 red, 3 alpha) of small pixel i sits at small[i * 4 + c].
        val small = FloatArray(sw * sh * 4)
        for (sy in 0 until sh) for (sx in 0 until sw) {
            var n = 0
            val base = (sy * sw + sx) * 4
            for (y in sy * factor until minOf((sy + 1) * factor, h)) for (x in sx * factor until minOf((sx + 1) * factor, w)) {
                val p = pixels[y * w + x]
                for (c in 0 until 4) small[base + c] += ((p ushr (c * 8)) and 0xFF).toFloat()
                n++
            }
            for (c in 0 until 4) small[base + c] /= n.coerceAtLeast(1)
        }
        for (y in 0 until h) {
            val fy = ((y + 0.5f) / factor - 0.5f).coerceIn(0f, (sh - 1).toFloat())
            val y0 = fy.toInt()
            val y1 = minOf(y0 + 1, sh - 1)
            val dy = fy - y0
            for (x in 0 until w) {
                val fx = ((x + 0.5f) / factor - 0.5f).coerceIn(0f, (sw - 1).toFloat())
                val x0 = fx.toInt()
                val x1 = minOf(x0 + 1, sw - 1)
                val dx = fx - x0
                var p = 0
                for (c in 0 until 4) {
                    val top = small[(y0 * sw + x0) * 4 + c] * (1 - dx) + small[(y0 * sw + x1) * 4 + c] * dx
                    val bottom = small[(y1 * sw + x0) * 4 + c] * (1 - dx) + small[(y1 * sw + x1) * 4 + c] * dx
                    p = p or ((top * (1 - dy) + bottom * dy).roundToInt().coerceIn(0, 255) shl (c * 8))
                }
                pixels[y * w + x] = p
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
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
