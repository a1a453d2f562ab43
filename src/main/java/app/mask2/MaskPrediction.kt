package app.mask2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import java.util.UUID
import imaging.ImageProcessor
import maskops.MaskFilterOp
import maskops.ColorMapOp
import maskops.ChannelOp
import operators.ResizeOp
import operators.NormalizeOp
import operators.ScaleOp
import operators.ClampOp
import operators.OperatorChain

/**
 * The mask holds one byte per pixel, laid out as maskSize width × height.
 */
class MaskPrediction(
    val id: UUID,
    private val classIndex: Int,
    private val mask: ByteArray,
    val maskSize: Pair<Int, Int>
) {
    private val tag = MaskPalette.TAG
    private val color = Color.parseColor("#FF2EFFAB")

    /**
     * Create a bitmap with masked pixels in a single color and the rest transparent.
     */
    fun createMaskBitmap(source: RectF): Bitmap? {
        // An empty mask gives no bitmap instead of a zero-sized one.
        if (mask.isEmpty()) return null
        // create bitmap
        val maskArgb = MaskPalette.maskToPixels(mask, maskSize.first, maskSize.second, color)
        return Bitmap.createBitmap(maskArgb, maskSize.first, maskSize.second, Bitmap.Config.ARGB_8888)
    }

    /**
     * Renders the processed mask as a translucent fill with an opaque layer drawn over it.
     */
    fun refine(inputMaskBitmap: Bitmap, applicationContext: Context, rect: RectF, iou: Float): Bitmap? {
        val outlineProcessor = ImageProcessor(applicationContext)
        val maskFilter = MaskFilterOp()
        val maskResize = ResizeOp(1)
        val redChannel = ChannelOp(1)
        val normalize = NormalizeOp(2f)
        val maskChain = OperatorChain(listOf(maskFilter, ChannelOp(2), ResizeOp(2), maskResize, redChannel, normalize))
        val scale = ScaleOp(0.2f)
        val colorMap = ColorMapOp()
        val fillChain = OperatorChain(listOf(scale, colorMap))
        val clamp = ClampOp()
        val outlineResize = ResizeOp(1)
        val outlineChain = OperatorChain(listOf(scale, clamp, outlineResize, scale, colorMap))
        // mask
        val fillProcessor = ImageProcessor(applicationContext)
        // draw mask
        val maskProcessor = ImageProcessor(applicationContext)
        // cleanMask is the shared input for both later chains. If any stage returns null, the whole
        // method returns null.
        maskProcessor.load(inputMaskBitmap)
        maskProcessor.add(maskChain)
        val cleanMask = maskProcessor.process() ?: return null
        fillProcessor.load(cleanMask)
        fillProcessor.add(fillChain)
        val fill = fillProcessor.process() ?: return null
        outlineProcessor.load(cleanMask)
        outlineProcessor.add(outlineChain)
        val outline = outlineProcessor.process() ?: return null
        // merge
        val refined = Bitmap.createBitmap(inputMaskBitmap.width, inputMaskBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(refined)
        val draw0 = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        // SRC copies fill exactly, alpha included, and ignores what is already in refined.
        canvas.drawBitmap(fill, 0f, 0f, draw0)
        // SRC_IN keeps the alpha of fill but swaps its colour for the translucent tint. An alpha of
        // 0x33 is 51/255, about 20%.
        canvas.drawColor(Color.parseColor("#332EFFAB"), PorterDuff.Mode.SRC_IN)
        // The layer keeps the SRC draw of outline from replacing the fill below. On restore, the
        // layer is blended over the fill with SRC_OVER.
        val saved = canvas.run {
            saveLayer(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            })
        }
        canvas.drawBitmap(outline, 0f, 0f, Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        })
        // SRC_ATOP tints only where outline left alpha, so its shape is kept but drawn in the
        // opaque colour.
        canvas.drawColor(Color.parseColor("#FF2EFFAB"), PorterDuff.Mode.SRC_ATOP)
        canvas.restoreToCount(saved)
        return refined
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MaskPrediction) return false

        if (id != other.id) return false
        if (classIndex != other.classIndex) return false
        if (!mask.contentEquals(other.mask)) return false
        if (maskSize != other.maskSize) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + classIndex.hashCode()
        result = 31 * result + mask.contentHashCode()
        result = 31 * result + maskSize.hashCode()
        return result
    }

    override fun toString(): String {
        // Only the number of zero bytes is printed, not the mask contents.
        val zeroCount = mask.count { it == (0).toByte() }
        return "MaskPrediction(id=$id, classIndex=$classIndex, mask=$zeroCount, maskSize=$maskSize)"
    }
}
