/*
 * Runs the mask_processor channel through Host, covering eraser and object masks that crop the
 * image and mask around the marked area. It also covers merging partial results back into the full
 * image, scaling the whole image when nothing is marked, and saveImageToFolder. The images are
 * solid-colour JPEGs in a TemporaryFolder, and answers are decoded and checked by size and by
 * pixels sampled within 11 per channel. The unstretch calls rely on an earlier generate call on
 * the same Host, so each test that uses them calls generate first. The last unstretch test checks
 * the error answered when generate is skipped.
 */
package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.caltabex.removeobjects.Answer
import com.caltabex.removeobjects.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MaskProcessorTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Orange and green differ by at least 80 in every channel, far more than the colour tolerance.
     */
    private val orange = Color.rgb(200, 120, 40)
    private val green = Color.rgb(30, 200, 60)

    /**
     * Encodes at quality 100, as JPEG unless a format is given.
     */
    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) =
        ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

    private fun plain(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Writes the bytes under the given name in the temp root and returns the path.
     */
    private fun file(name: String, bytes: ByteArray) = File(temp.root, name).apply { writeBytes(bytes) }.path

    /**
     * The !! fails the test when the bytes do not decode.
     */
    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!

    private fun size(bitmap: Bitmap) = bitmap.width to bitmap.height

    /**
     * Compares red, green and blue only, each within 11; the message shows both colours in hex.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        "%08x vs %08x".format(expected, actual),
        listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) < 12 })

    /** One stroke across (24..40, 24), 8 px wide. */
    private fun eraser(host: Host, image: String, strokes: Boolean = true, tool: String = "erase") =
        host.call("mask_processor", "generateMaskDataEraser", hashMapOf(
            "imagePath" to image, "tool" to tool,
            "pathList" to arrayListOf<Any>().apply {
                // The paths list holds flat x,y pairs, here (24,24) to (40,24). With strokes set
                // to false, pathList is sent empty.
                if (strokes) add(hashMapOf("paths" to arrayListOf(24.0, 24.0, 40.0, 24.0), "strokeWidth" to 8.0, "addMode" to true))
            },
        ))

    private fun pair(answer: Answer): Pair<Bitmap, Bitmap> {
        val map = (answer as Answer.Success).value as Map<*, *>
        // The success map holds the encoded image crop under "image" and the mask crop under
        // "mask".
        return decode(map["image"] as ByteArray) to decode(map["mask"] as ByteArray)
    }

    /** Checks an answered mask crop: same size as the image crop, white at its centre, black in a corner. */
    private fun assertMaskPair(answer: Answer, imageWidth: Int) {
        val (image, mask) = pair(answer)
        assertEquals(size(image), size(mask))
        // A mask narrower than the image proves the handler cropped rather than returning the full
        // frame.
        assertTrue(mask.width < imageWidth)
        assertColor(Color.WHITE, mask.getPixel(mask.width / 2, mask.height / 2))
        assertColor(Color.BLACK, mask.getPixel(0, 0))
    }

    @Test
    fun eraserMaskCropsAroundStrokesAndBlendsPartialsBack() {
        val host = Host()
        val image = file("image.jpg", encode(plain(64, 48, orange)))
        // A single stroke near the centre of a 64x48 image gives a crop narrower than 64.
        assertMaskPair(eraser(host, image), 64)

        // The partial is 20x10 and differs from the crop's size, so the unstretch must scale it
        // back.
        val partial = encode(plain(20, 10, green))
        // The mask is written in the background; the unstretch call waits for it.
        val bytes = (host.call("mask_processor", "unStretchAnImage", hashMapOf(
            "imagePath" to image, "partialRemoveImageByte" to partial, "mode" to "m", "tool" to "erase",
        )) as Answer.Success).value as ByteArray
        // FF D8 is the JPEG start-of-image marker, so the blended result is answered as JPEG.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        val blended = decode(bytes)
        assertEquals(64 to 48, size(blended))
        // (32, 24) lies under the stroke, so the partial's green is blended in; (2, 2) lies
        // outside the mask and keeps the original orange.
        assertColor(green, blended.getPixel(32, 24))
        assertColor(orange, blended.getPixel(2, 2))

        val dir = temp.newFolder("partials")
        File(dir, "p.jpg").writeBytes(partial)
        // Each image file in destinationDir is unstretched the same way against imagePath.
        val paths = (host.call("mask_processor", "unStretchImages", hashMapOf(
            "destinationDir" to dir.path, "imagePath" to image,
        )) as Answer.Success).value
        // Output is written as result_ plus the source file name in the same folder, and each path
        // is answered with the folder's absolute path.
        assertEquals(listOf("${dir.absolutePath}/result_p.jpg"), paths)
        val result = BitmapFactory.decodeFile("${dir.path}/result_p.jpg")
        assertEquals(64 to 48, size(result))
        assertColor(green, result.getPixel(32, 24))
        assertColor(orange, result.getPixel(2, 2))

        // An empty folder gives no paths; an undecodable partial is an error.
        assertEquals(Answer.Success(emptyList<String>()), host.call("mask_processor", "unStretchImages",
            hashMapOf("destinationDir" to temp.newFolder("empty").path, "imagePath" to image)))
        // The three bytes do not decode as a partial, which gives an Error.
        val bad = host.call("mask_processor", "unStretchAnImage", hashMapOf(
            "imagePath" to image, "partialRemoveImageByte" to byteArrayOf(1, 2, 3), "mode" to "m", "tool" to "erase",
        )) as Answer.Error
        assertEquals("Partial Erased Bitmap Null", bad.message)
    }

    @Test
    fun objectMaskIsPlacedAtItsBoundAndUndecodableMaskAnswersNull() {
        val host = Host()
        val image = file("image.jpg", encode(plain(64, 48, orange)))
        // objectBound (24,16)-(40,32) places the 16x16 object mask over the centre of the 64x48
        // image.
        fun call(maskPath: String) = host.call("mask_processor", "generateMaskDataObject", hashMapOf(
            "imagePath" to image, "projectDir" to temp.root.path, "snapshotId" to "s", "objectMaskPath" to maskPath,
            "objectBound" to arrayListOf(24.0, 16.0, 40.0, 32.0), "tool" to "object",
        ))
        assertMaskPair(call(file("object.png", encode(plain(16, 16, Color.WHITE), Bitmap.CompressFormat.PNG))), 64)
        // An undecodable object mask answers Success(null) rather than an Error.
        assertEquals(Answer.Success(null), call(file("bad.png", byteArrayOf(1, 2, 3))))
    }

    @Test
    fun noStrokesCropWholeImageScaledDownTo1024ForEraseAnd768Otherwise() {
        val host = Host()
        val small = file("small.jpg", encode(plain(64, 48, orange)))
        // With no strokes, a 64x48 image is already under both limits and is returned whole.
        assertEquals(64 to 48, size(pair(eraser(host, small, strokes = false)).first))
        val big = file("big.jpg", encode(plain(1280, 640, orange)))
        // The longer side is capped and the other scales by the same factor. For erase, 1280 to
        // 1024 is 0.8, so 640 becomes 512; otherwise 1280 to 768 is 0.6, so 640 becomes 384.
        for ((tool, expected) in listOf("erase" to (1024 to 512), "object" to (768 to 384))) {
            val (image, mask) = pair(eraser(host, big, strokes = false, tool = tool))
            assertEquals(tool, expected, size(image))
            assertEquals(tool, expected, size(mask))
        }
    }

    @Test
    fun unstretchBeforeAnyGenerateCannotReadArguments() {
        val host = Host()
        val image = file("image.jpg", encode(plain(64, 48, orange)))
        val answers = listOf(
            host.call("mask_processor", "unStretchAnImage", hashMapOf(
                "imagePath" to image, "partialRemoveImageByte" to encode(plain(8, 8, green)), "mode" to "m", "tool" to "erase",
            )),
            host.call("mask_processor", "unStretchImages", hashMapOf(
                "destinationDir" to temp.root.path, "imagePath" to image,
            )),
        )
        // A fresh Host has not run generate, so both unstretch methods answer the same exact
        // error.
        for (answer in answers) assertEquals(Answer.Error("404", "Can't read arguments", null), answer)
    }

    @Test
    fun saveImageToFolderReencodesAsJpeg() {
        val host = Host()
        val source = file("source.png", encode(plain(64, 48, green), Bitmap.CompressFormat.PNG))
        val target = File(temp.root, "target.jpg")
        // The source is PNG while the target name ends in .jpg; orientation 0 is passed.
        assertEquals(Answer.Success(true), host.call("mask_processor", "saveImageToFolder", hashMapOf(
            "file" to source, "originalFile" to target.path, "orientation" to 0,
        )))
        val bytes = target.readBytes()
        // The bytes written start with the JPEG marker, so the PNG was re-encoded.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        val saved = decode(bytes)
        // Re-encoding keeps the 64x48 size and the colour.
        assertEquals(64 to 48, size(saved))
        assertColor(green, saved.getPixel(10, 10))
    }
}
