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
        val mpp = ImageProcessor(applicationContext)
        val process0 = MaskFilterOp()
        val process1 = ResizeOp(1)
        val process2 = ChannelOp(1)
        val process3 = NormalizeOp(2f)
        val chain0 = OperatorChain(listOf(process0, ChannelOp(2), ResizeOp(2), process1, process2, process3))
        val process4 = ScaleOp(0.2f)
        val process5 = ColorMapOp()
        val chain1 = OperatorChain(listOf(process4, process5))
        val process6 = ClampOp()
        val process7 = ResizeOp(1)
        val chain2 = OperatorChain(listOf(process4, process6, process7, process4, process5))
        // mask
        val mc = ImageProcessor(applicationContext)
        // draw mask
        val md = ImageProcessor(applicationContext)
        // ms is the shared input for both later chains. If any stage returns null, the whole
        // method returns null.
        md.load(inputMaskBitmap)
        md.add(chain0)
        val ms = md.process() ?: return null
        mc.load(ms)
        mc.add(chain1)
        val mb = mc.process() ?: return null
        mpp.load(ms)
        mpp.add(chain2)
        val mbb = mpp.process() ?: return null
        // merge
        val outM = Bitmap.createBitmap(inputMaskBitmap.width, inputMaskBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outM)
        val draw0 = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        // SRC copies mb exactly, alpha included, and ignores what is already in outM.
        canvas.drawBitmap(mb, 0f, 0f, draw0)
        // SRC_IN keeps the alpha of mb but swaps its colour for the translucent tint. An alpha of
        // 0x33 is 51/255, about 20%.
        canvas.drawColor(Color.parseColor("#332EFFAB"), PorterDuff.Mode.SRC_IN)
        // The layer keeps the SRC draw of mbb from replacing the fill below. On restore, the layer
        // is blended over the fill with SRC_OVER.
        val saved = canvas.run {
            saveLayer(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            })
        }
        canvas.drawBitmap(mbb, 0f, 0f, Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        })
        // SRC_ATOP tints only where mbb left alpha, so mbb's shape is kept but drawn in the opaque
        // colour.
        canvas.drawColor(Color.parseColor("#FF2EFFAB"), PorterDuff.Mode.SRC_ATOP)
        canvas.restoreToCount(saved)
        return outM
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
        val mt = mask.count { it == (0).toByte() }
        return "MaskPrediction(id=$id, classIndex=$classIndex, mask=$mt, maskSize=$maskSize)"
    }
}
