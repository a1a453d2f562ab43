/*
 * Holds a fixed-length colour list built once when the object first loads, and turns a byte mask
 * into ARGB pixels for a bitmap.
 */
package app.mask2

import android.graphics.Color

object MaskPalette {
    const val TAG = "MaskPrediction"

    val PALETTE = mutableListOf<Int>().apply {
        add(Color.parseColor("#FF3838FF"))
        add(Color.parseColor("#FF9D97FF"))
        add(Color.parseColor("#FF701FFF"))
        add(Color.parseColor("#FFB21DFF"))
        add(Color.parseColor("#CFD231FF"))
        add(Color.parseColor("#48F90AFF"))
        add(Color.parseColor("#92CC17FF"))
        add(Color.parseColor("#3DDB86FF"))
        add(Color.parseColor("#1A9334FF"))
        add(Color.parseColor("#00D4BBFF"))
        add(Color.parseColor("#2C99A8FF"))
        add(Color.parseColor("#00C2FFFF"))
        add(Color.parseColor("#344593FF"))
        add(Color.parseColor("#6473FFFF"))
        add(Color.parseColor("#0018ECFF"))
        // 15 fixed colours plus 65 random ones give 80 entries; the random ones differ on each run
        // of the app.
        repeat(65) {add(randomColor())}
    }.toList()

    fun randomColor(): Int {
        val rd = java.util.Random()
        return Color.argb(255, rd.nextInt(256), rd.nextInt(256), rd.nextInt(256))
    }

    /**
     * The mask must hold at most width*height bytes; trailing unfilled pixels stay 0, which is
     * transparent.
     */
    fun maskToPixels(mask: ByteArray, width: Int, height: Int, color: Int): IntArray {
        val pixels = IntArray(width * height)
        var i = 0
        // zero bytes stay transparent, every other byte takes the given color
        for (value in mask) {
            // For example, mask [0, 5] with colour C gives [TRANSPARENT, C].
            pixels[i] = when (value) {
                (0).toByte() -> Color.TRANSPARENT
                else -> color
            }
            i++
        }
        return pixels
    }
}
