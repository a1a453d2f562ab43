/*
 * Checks objectDetectionMlKit on mask_processor. From a brush path given in image coordinates and
 * canvas geometry, it must cut a mask for a bright object and write object_mask.png and
 * preview_object_mask.png under projectDir/snapshotId_data. It then tests BrushMasks.applyPathMask
 * on its own. Images are dark 300x200 PNGs with white rectangles, and the canvas holds them at
 * half size. The object mask therefore covers only the 120x120 object area, while the preview
 * spans the full 300x200 image.
 */
package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import app.mask.BrushMasks
import com.caltabex.removeobjects.Answer
import com.caltabex.removeobjects.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ObjectDetectionMlKitTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** A 300x200 dark PNG; [bright] draws white rectangles (l, t, r, b) on it. */
    private fun image(vararg bright: IntArray): String {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(20, 20, 20))
        // save and restore undo each clipRect, so every rectangle is clipped only to its own
        // bounds.
        bright.forEach { canvas.save(); canvas.clipRect(it[0], it[1], it[2], it[3]); canvas.drawColor(Color.WHITE); canvas.restore() }
        val file = tmp.newFile()
        // use closes the stream once the PNG is written.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    // Object area 90..210 x 40..160 (120x120) of the image, shown at half size on a 150x100 canvas;
    // the brush strokes the square 120..180 x 70..130 with its band and fills what it encloses.
    private fun args(imagePath: String) = hashMapOf<String, Any?>(
        "imagePath" to imagePath,
        "projectDir" to tmp.root.path,
        "snapshotId" to "s1",
        "objectMaskPath" to "unused",
        "previewObjectMaskPath" to "unused",
        "pathList" to arrayListOf(hashMapOf(
            "paths" to arrayListOf(120.0, 70.0, 180.0, 70.0, 180.0, 130.0, 120.0, 130.0),
            "strokeWidth" to 20.0, "addMode" to true)),
        "objectAreaBounds" to arrayListOf(90.0, 40.0, 210.0, 160.0),
        "objectAreaBoundsInCanvas" to arrayListOf(45.0, 20.0, 105.0, 80.0),
        "canvasSize" to arrayListOf(150.0, 100.0),
    )

    /**
     * The output folder is named from snapshotId "s1" with a _data suffix.
     */
    private val dataDir get() = File(tmp.root, "s1_data")

    @Test
    fun brushedBrightObjectBecomesWhiteMaskAndPreviewFiles() {
        // The object 120..180 x 70..130 is inside the brush; a bright spot at 90..100 x 40..50 is not.
        val answer = Host().call("mask_processor", "objectDetectionMlKit",
            args(image(intArrayOf(120, 70, 180, 130), intArrayOf(90, 40, 100, 50))))
        // Only the answer map's keys are checked, not their values.
        assertEquals(setOf("pre", "run", "post"), ((answer as Answer.Success).value as Map<*, *>).keys)
        val mask = BitmapFactory.decodeFile(File(dataDir, "object_mask.png").path)
        // The mask matches the object area: 210-90 by 160-40, which is 120x120.
        assertEquals(120 to 120, mask.width to mask.height)
        // (60, 60) in mask coordinates is image (150, 100), the middle of the bright object.
        assertTrue(Color.red(mask.getPixel(60, 60)) > 200) // the brushed object
        // (20, 60) is image (110, 100), dark yet inside the 20 px brush band around x=120.
        assertTrue(Color.red(mask.getPixel(20, 60)) < 60) // brushed dark background
        // (3, 3) is image (93, 43), which lies inside the bright spot.
        assertTrue(Color.red(mask.getPixel(3, 3)) < 60) // bright spot outside the brush, filled over
        val preview = BitmapFactory.decodeFile(File(dataDir, "preview_object_mask.png").path)
        // The preview covers the whole image, not just the object area.
        assertEquals(300 to 200, preview.width to preview.height)
        assertTrue(Color.alpha(preview.getPixel(150, 100)) > 200) // object centre in the doubled canvas
        // Pixels away from the object stay fully transparent in the preview.
        assertEquals(0, Color.alpha(preview.getPixel(10, 10)))
    }

    @Test
    fun noMaskOrMissingArgumentsAnswersNull() {
        val host = Host()
        // With no bright region nothing is detected: the answer is null and no mask file is
        // written.
        assertEquals(Answer.Success(null), host.call("mask_processor", "objectDetectionMlKit", args(image())))
        assertFalse(File(dataDir, "object_mask.png").exists())
        // Without canvasSize the call also answers null instead of an error.
        val partial = args(image(intArrayOf(120, 70, 180, 130))).apply { remove("canvasSize") }
        assertEquals(Answer.Success(null), host.call("mask_processor", "objectDetectionMlKit", partial))
    }

    @Test
    fun applyPathMaskFillsOutsideThePathWithTheAverageColour() {
        // The top half is red and the bottom half green, so the average colour is (127, 127, 0),
        // since 255/2 rounds down.
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.RED)
        canvas.clipRect(0, 256, 512, 512)
        canvas.drawColor(Color.GREEN)
        val path = Path().apply { addRect(156f, 156f, 356f, 356f, Path.Direction.CW) }
        val out = BrushMasks.applyPathMask(bitmap, path)
        fun near(expected: Int, actual: Int) = listOf(Color::red, Color::green, Color::blue, Color::alpha)
            .all { abs(it(expected) - it(actual)) <= 3 }
        // (256, 200) and (256, 310) lie inside the 156..356 square, so they keep the red and green
        // of their halves.
        assertTrue(near(Color.rgb(255, 0, 0), out.getPixel(256, 200)))
        assertTrue(near(Color.rgb(0, 255, 0), out.getPixel(256, 310)))
        // Both corners lie outside the path and take the average colour.
        assertTrue(near(Color.rgb(127, 127, 0), out.getPixel(10, 10)))
        assertTrue(near(Color.rgb(127, 127, 0), out.getPixel(500, 500)))
        // An open stroke keeps the image in its 100 px wide band.
        val stroke = BrushMasks.applyPathMask(bitmap, Path().apply { moveTo(100f, 100f); lineTo(400f, 100f) })
        // (256, 100) lies on the stroke line, so the image's red survives there.
        assertTrue(near(Color.rgb(255, 0, 0), stroke.getPixel(256, 100)))
        // (256, 400) is far from the stroke, so it takes the average colour.
        assertTrue(near(Color.rgb(127, 127, 0), stroke.getPixel(256, 400)))
    }
}
