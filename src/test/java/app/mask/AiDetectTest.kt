package app.mask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.caltabex.objectdetection.MaskProcessor
import com.caltabex.removeobjects.Answer
import com.caltabex.removeobjects.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The TFLite stand-in fills each output with the input's normalised values repeated, so attribute a
 * of prediction i reads channel i % 3 of pixel a * 2800 + i / 3: a plain grey image gives 8400
 * identical class-0 boxes (320c..960c, c = grey / 255) scoring c, with a mask over the whole box.
 */
@RunWith(RobolectricTestRunner::class)
class AiDetectTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!

    @Test
    fun detectOnPlainImageWritesPreviewMasksAndFollowUpsCropAndBlendBack() {
        val host = Host()
        val image = File(temp.root, "plain.png")
        FileOutputStream(image).use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val project = temp.newFolder("project").path
        val args = hashMapOf<String, Any?>(
            "imagePath" to image.path, "projectDir" to project, "snapshotId" to "s1",
            "canvasSize" to arrayListOf(896.0, 896.0), "params" to arrayListOf(0.25, 0.5, 0.5),
        )
        val answer = (host.call("mask_processor", "aiDetectObjects_Zoom", args) as Answer.Success).value as Map<*, *>
        val found = answer["result"] as List<*>
        assertEquals(1, found.size)
        val detection = found[0] as Map<*, *>
        val c = 128 / 255f
        assertEquals(c, detection["score"] as Float, 1e-6f)
        val rect = detection["rect"] as FloatArray
        assertArrayEquals(floatArrayOf(448 * c, 448 * c, 1344 * c, 1344 * c), rect, 1e-3f)
        assertEquals(896 to 896, detection["maskWidth"] to detection["maskHeight"])
        val id = detection["id"] as String
        val file = File(project, "s1_objects/preview_mask_$id.png")
        assertArrayEquals(detection["byteArray"] as ByteArray, file.readBytes())
        val preview = decode(file.readBytes())
        assertEquals(896 to 896, preview.width to preview.height)
        assertTrue(Color.alpha(preview.getPixel(448, 448)) > 0)
        assertEquals(0, Color.alpha(preview.getPixel(100, 100)))
        assertEquals(0, Color.alpha(preview.getPixel(448, 800)))

        args += mapOf("objectId" to id, "objectBound" to ArrayList(rect.map { it.toDouble() }), "tool" to "erase")
        val crop = (host.call("mask_processor", "generateMaskDataAiDetectObjects", args) as Answer.Success).value as Map<*, *>
        val cropImage = decode(crop["image"] as ByteArray)
        val cropMask = decode(crop["mask"] as ByteArray)
        assertTrue(cropImage.width < 64 && cropImage.height < 48)
        assertEquals(cropImage.width to cropImage.height, cropMask.width to cropMask.height)
        // The mask is blurred by 5% of the crop's side (at most 25 of 896), so its edge ramps up over
        // more than one pixel.
        val row = (0 until cropMask.width).map { Color.green(cropMask.getPixel(it, cropMask.height / 2)) }
        assertTrue(row.toString(), row.count { it in 10..40 } >= 2)

        args["partialRemoveImageByte"] = crop["image"]
        val whole = (host.call("mask_processor", "unStretchAnImageAiDetectObject", args) as Answer.Success).value
        val blended = decode(whole as ByteArray)
        assertEquals(64 to 48, blended.width to blended.height)

        // A translucent preview mask (alpha 59): columns 200..699 covered over rows 100..799, and
        // columns 100..199 over rows 400..499 only. Their premultiplied column mean is still above
        // zero, so the bounds are 100..699 x 100..799; widened by 30% (179 px a side) and clipped
        // to the canvas, 0..878 of 896 is 0..62 of the 64 px image.
        val translucent = Bitmap.createBitmap(896, 896, Bitmap.Config.ARGB_8888)
        Canvas(translucent).apply {
            val paint = Paint().apply { color = Color.argb(59, 0x2E, 0xFF, 0xAB) }
            drawRect(200f, 100f, 700f, 800f, paint)
            drawRect(100f, 400f, 200f, 500f, paint)
        }
        FileOutputStream(file).use { translucent.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val thinCrop = (host.call("mask_processor", "generateMaskDataAiDetectObjects", args) as Answer.Success).value as Map<*, *>
        assertEquals(62 to 48, decode(thinCrop["image"] as ByteArray).let { it.width to it.height })
    }

    /**
     * Boxes from pixel rows of attributes 0-3 are grey (identical for every prediction); class 0's
     * row favours red predictions, class 1's green ones; blue predictions score 0.
     */
    private fun twoClassImage(): Bitmap {
        val pixels = IntArray(640 * 640) {
            when (it / 2800) {
                0, 1, 2, 3 -> Color.rgb(128, 128, 128)
                4 -> Color.rgb(200, 50, 0)
                5 -> Color.rgb(50, 200, 0)
                else -> Color.BLACK
            }
        }
        return Bitmap.createBitmap(pixels, 640, 640, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun detectFiltersByScoreAndSuppressesPerClassStrictlyAboveIou() {
        val detector = ObjectDetector(RuntimeEnvironment.getApplication())
        val bitmap = twoClassImage()

        // 2800 identical boxes per class collapse to one per class; the classes do not suppress each other.
        detector.detect(bitmap, listOf(0.78, 0.5, 0.5))
        val kept = detector.getMasks()
        assertEquals(setOf(0, 1), kept.map { it.classIndex }.toSet())
        assertEquals(2, kept.size)
        assertEquals(kept[0].rect, kept[1].rect)
        assertEquals(200 / 255f, kept[0].score, 1e-6f)
        assertEquals(kept.map { it.id }, detector.getPredictions().map { it.id })

        // Identical boxes have IoU exactly 1: at threshold 1.0 none is suppressed (100 a class at most).
        detector.detect(bitmap, listOf(0.78, 1.0, 0.5))
        assertEquals(mapOf(0 to 100, 1 to 100), detector.getMasks().groupingBy { it.classIndex }.eachCount())

        // A score threshold above every score leaves nothing: empty predictions and masks.
        detector.detect(bitmap, listOf(0.79, 0.5, 0.5))
        assertEquals(0, detector.getMasks().size)
        assertEquals(0, detector.getPredictions().size)
    }

    @Test
    fun blendIsZeroOutsideTheBoxAndAtOrBelowTheThreshold() {
        Class.forName("app.mask2.YoloSegmenter") // loads NE10 and objectdetection
        val plane = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder()).apply { repeat(4) { putFloat(1f) } }.array()
        fun blend(weight: Float) = MaskProcessor.blendMasksNE10(
            arrayOf(plane), floatArrayOf(weight), 2, 2, 4, 4, FloatArray(4), floatArrayOf(1f, 1f, 3f, 3f), 0.5f
        )
        val inside = ByteArray(16) { if (it / 4 in 1..2 && it % 4 in 1..2) -1 else 0 }
        assertArrayEquals(inside, blend(5f))
        assertArrayEquals(ByteArray(16), blend(0f))
    }
}
