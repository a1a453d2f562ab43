/*
 * Drives the expand, scale-and-stretch, mean-calculator and shared-preferences channels through
 * Host.call under Robolectric. Each test checks the answers by decoding the returned bytes or
 * files and sampling their pixels. The helpers build solid bitmaps, PNG bytes, raw B,G,R,A buffers
 * and temporary files, so every call gets real encoded data. Sizes are compared exactly and
 * colours within a per-channel tolerance. Each test makes its own Host. Every file lands in the
 * TemporaryFolder rule, whose root is also the history folder that expand writes its outputs to.
 */
package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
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
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

/**
 * Robolectric supplies the working Bitmap, Canvas and BitmapFactory that every helper and check
 * here relies on.
 */
@RunWith(RobolectricTestRunner::class)
class ImagePluginsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Channel name shared by every call to the scale and stretch handler.
     */
    private val scaler = "image_scale_stretch_processor"
    /**
     * Each colour has one dominant channel at least 180 away from the others, so assertColor's
     * tolerance of 48 can never take one colour for another.
     */
    private val red = Color.rgb(220, 20, 20)
    private val blue = Color.rgb(20, 20, 220)
    private val green = Color.rgb(20, 200, 20)

    /**
     * eraseColor fills every pixel, giving a solid ARGB_8888 bitmap.
     */
    private fun bitmap(w: Int, h: Int, color: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * PNG is lossless, so decoding returns exactly the pixels drawn; the quality of 100 is ignored
     * for this format.
     */
    private fun png(bitmap: Bitmap) =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Writes the bytes to a fresh temporary file and returns its path string, which is the form
     * the handlers take for file arguments.
     */
    private fun file(bytes: ByteArray) = tmp.newFile().apply { writeBytes(bytes) }.path

    /** [w] x [h] pixels of [color], four bytes each in B,G,R,A order. */
    private fun raw(w: Int, h: Int, color: Int): ByteArray {
        // Alpha byte -1 is 0xFF, fully opaque; the channels wrap to signed bytes, so red 220 is
        // stored as -36.
        val pixel = byteArrayOf(Color.blue(color).toByte(), Color.green(color).toByte(), Color.red(color).toByte(), -1)
        // Index it % 4 cycles through the four pixel bytes, so raw(8, 6, red) is 192 bytes of one
        // repeated pixel.
        return ByteArray(w * h * 4) { pixel[it % 4] }
    }

    /**
     * The casts throw when the answer is an error or holds no bytes, and that fails the test.
     */
    private fun decode(answer: Answer): Bitmap {
        val bytes = (answer as Answer.Success).value as ByteArray
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Comparing width and height as one pair makes a failure show both values.
     */
    private fun assertSize(w: Int, h: Int, bitmap: Bitmap) = assertEquals(w to h, bitmap.width to bitmap.height)

    /**
     * Shifts of 16, 8 and 0 select red, green and blue, and each must be within 47 to allow for
     * JPEG loss; for example 220 against 200 passes. Alpha is not compared, and the failure
     * message is the actual colour in hex.
     */
    private fun assertColor(expected: Int, actual: Int) = assertTrue(
        Integer.toHexString(actual), listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 48 })

    /** postProcessExpandImage args: a red 40x30 original in a 100x80 output, [results] behind it. */
    private fun expandArgs(rect: List<Double>, rotation: Int, results: List<Int>) = hashMapOf(
        "originalImagePath" to file(png(bitmap(40, 30, red))),
        "resultImagePath" to ArrayList(results.map { file(png(bitmap(10, 8, it))) }),
        "outputSize" to arrayListOf(100, 80), "imageRect" to ArrayList(rect),
        "historyFolder" to tmp.root.path, "rotationDegree" to rotation,
    )

    /**
     * Unwraps the success map and returns its pathList, which holds one output path per result
     * image.
     */
    private fun expand(host: Host, rect: List<Double>, rotation: Int, results: List<Int>) =
        ((host.call("expand_image_processor", "postProcessExpandImage", expandArgs(rect, rotation, results))
            as Answer.Success).value as Map<*, *>)["pathList"] as List<*>

    /**
     * encodeImage must turn a raw B,G,R,A file into a JPEG of the same size. Expand must then draw
     * the red original into imageRect (20,20)-(60,50) of each 100x80 output, with the result's
     * colour showing elsewhere.
     */
    @Test
    fun expandImageEncodesRawPixelsAndDrawsTheOriginalOverEachResult() {
        val host = Host()
        val jpeg = decode(host.call("expand_image_processor", "encodeImage",
            hashMapOf("path" to file(raw(8, 6, red)), "imageWidth" to 8, "imageHeight" to 6)))
        assertSize(8, 6, jpeg)
        assertColor(red, jpeg.getPixel(4, 3))

        // Two results give two output files, checked in the same order as the results.
        val paths = expand(host, listOf(20.0, 20.0, 60.0, 50.0), 0, listOf(blue, green))
        assertEquals(2, paths.size)
        paths.zip(listOf(blue, green)).forEach { (path, behind) ->
            assertTrue(path.toString(), File(path as String).parentFile == tmp.root && path.endsWith(".jpg"))
            val out = BitmapFactory.decodeFile(path)
            assertSize(100, 80, out)
            // (40, 35) is the centre of imageRect, far inside any clip, so the original shows
            // there.
            assertColor(red, out.getPixel(40, 35))
            // (5, 5) lies outside imageRect, so the colour of the result behind it shows.
            assertColor(behind, out.getPixel(5, 5))
            // In imageRect but in its inward 5% (2 px) clip: the result shows.
            assertColor(behind, out.getPixel(20, 35))
        }
        // Edges on the output border are not clipped, unless the original is rotated.
        for ((rotation, color) in listOf(0 to red, 180 to blue)) {
            // With imageRect covering the whole output, (1, 40) lies on the left border. At 0
            // degrees the original stays red there, and at 180 degrees the clip lets the blue
            // result through.
            val out = BitmapFactory.decodeFile(expand(host, listOf(0.0, 0.0, 100.0, 80.0), rotation, listOf(blue))[0] as String)
            assertColor(color, out.getPixel(1, 40))
        }
    }

    /**
     * Covers raw-to-PNG encoding, cropping raw and PNG input with downscaling of large crops, and
     * a stretch to 100x20 followed by a restore to 64x48. It also checks the error answer for an
     * unknown method.
     */
    @Test
    fun imageScaleStretchEncodesCropsScalesAndUnStretches() {
        val host = Host()
        // encodeToPng takes the raw bytes themselves rather than a file path.
        val encoded = decode(host.call(scaler, "encodeToPng",
            hashMapOf("rawRgbData" to raw(8, 6, red), "imageWidth" to 8, "imageHeight" to 6)))
        assertSize(8, 6, encoded)
        assertColor(red, encoded.getPixel(4, 3))

        // rawrgb: a crop with a side over 768 is scaled so that side is 768; a smaller one keeps its size.
        val source = raw(800, 60, red)
        // For the 800x48 crop the factor is 768/800 = 0.96, so 48 becomes 46.08, which lands on
        // 46. The 40x20 crop is under the limit and keeps its size.
        for ((w, h, expected) in listOf(Triple(800, 48, 768 to 46), Triple(40, 20, 40 to 20))) {
            val crop = decode(host.call(scaler, "cropImage", hashMapOf("imageBytes" to source, "x" to 0, "y" to 10,
                "width" to w, "height" to h, "imageWidth" to 800, "imageHeight" to 60, "type" to "rawrgb")))
            assertSize(expected.first, expected.second, crop)
        }
        // png: a blue picture with a red square at (16, 12)-(48, 36); the crop of the square is all red.
        val picture = bitmap(64, 48, blue).apply { Canvas(this).apply { clipRect(16, 12, 48, 36); drawColor(red) } }
        // The crop starts at the square's top-left corner (16, 12) and matches its 32x24 size, so
        // every crop pixel comes from the red square.
        val crop = decode(host.call(scaler, "cropImage", hashMapOf("imageBytes" to png(picture), "x" to 16, "y" to 12,
            "width" to 32, "height" to 24, "imageWidth" to 64, "imageHeight" to 48, "type" to "png")))
        assertSize(32, 24, crop)
        // Both the first and the last corner pixels must be red, which proves the crop is aligned
        // with the square.
        assertColor(red, crop.getPixel(0, 0))
        assertColor(red, crop.getPixel(31, 23))

        // newWidth and newHeight are both applied, so the 64x48 picture is squeezed to 100x20
        // without keeping its aspect ratio.
        val stretched = host.call(scaler, "scaleAndStretchImage",
            hashMapOf("imageBytes" to png(picture), "newWidth" to 100, "newHeight" to 20, "type" to "png"))
        assertSize(100, 20, decode(stretched))
        // The stretched bytes are fed back in to restore 64x48. The square's centre must still be
        // red and the corner blue, so the layout survives the round trip.
        val restored = decode(host.call(scaler, "unStretchImage", hashMapOf(
            "imageBytes" to (stretched as Answer.Success).value, "newWidth" to 64, "newHeight" to 48, "type" to "jpeg")))
        assertSize(64, 48, restored)
        assertColor(red, restored.getPixel(32, 24))
        assertColor(blue, restored.getPixel(3, 3))

        // An unknown method answers an Error with code no_method_found rather than NotImplemented.
        assertEquals("no_method_found", (host.call(scaler, "rotate", hashMapOf<String, Any?>()) as Answer.Error).code)
    }

    @Test
    fun meanCalculatorAnswersLeftTopRightBottom() {
        // The GPUImage stand-in runs no filter: its lines stay transparent, which counts as used, so
        // the bounds span the whole image (with the real filters: the non-black columns and rows).
        val host = Host()
        for ((bytes, type) in listOf(png(bitmap(64, 48, Color.BLACK)) to "png", raw(64, 48, red) to "rawrgb")) {
            val answer = host.call("mean_calculator", "getPathBound",
                hashMapOf("imageBytes" to bytes, "width" to 64, "height" to 48, "type" to type))
            // Right and bottom are inclusive pixel indices, so a 64x48 image gives 63 and 47.
            assertArrayEquals(type, intArrayOf(0, 0, 63, 47), (answer as Answer.Success).value as IntArray)
        }
    }

    @Test
    fun sharedPreferencesSetsAndGetsEachTypeInANamedFile() {
        val host = Host()
        // Each call targets the file "settings" unless another is named; extra key-value pairs are
        // spread into the argument map.
        fun call(method: String, key: String, vararg more: Pair<String, Any?>, file: String = "settings") =
            host.call("shared_preferences", method, hashMapOf("file" to file, "key" to key, *more))
        // setString answers the value it stored.
        assertEquals(Answer.Success("hello"), call("setString", "name", "value" to "hello"))
        assertEquals(Answer.Success("hello"), call("getString", "name"))
        // Each file is a separate store, so the same key in "other" is absent and reads as null.
        assertEquals(Answer.Success(null), call("getString", "name", file = "other"))
        // A Dart int that fits 32 bits arrives as an Int, a bigger one as a Long: both are stored as a Long.
        for (value in listOf<Number>(3, 1L shl 40)) {
            // Both 3 and 2^40 go through set and get and come back as Longs.
            assertEquals(Answer.Success(value.toLong()), call("setInt", "count", "value" to value))
            assertEquals(Answer.Success(value.toLong()), call("getInt", "count"))
        }
        assertEquals(Answer.Success(true), call("setBool", "flag", "value" to true))
        assertEquals(Answer.Success(true), call("getBool", "flag"))
        // Missing keys: getInt answers 0, getBool its defVal.
        assertEquals(Answer.Success(0L), call("getInt", "none"))
        // defVal is returned only because "none" was never set.
        assertEquals(Answer.Success(true), call("getBool", "none", "defVal" to true))
    }

    @Test
    fun handlersAnswerErrorsForBadArguments() {
        val host = Host()
        // Casting to Answer.Error fails the test on a success. The code and message are returned
        // as one pair for a single comparison.
        fun error(channel: String, method: String, args: Map<String, Any?>) =
            (host.call(channel, method, HashMap(args)) as Answer.Error).let { it.code to it.message }
        // Missing arguments (encodeImage, encodeToPng and getPathBound: see MainActivityTest).
        assertEquals("404" to "Can not read param, gyat",
            error("expand_image_processor", "postProcessExpandImage", mapOf("historyFolder" to tmp.root.path)))
        for (method in listOf("cropImage", "scaleAndStretchImage")) {
            // A map holding only type lacks the image and size keys, so both methods answer the
            // same error.
            assertEquals("404" to "Can't read arguments", error(scaler, method, mapOf("type" to "png")))
        }
        // The three bytes "123" are not an image. One map serves both handlers because each reads
        // only its own keys.
        val undecodable = mapOf("imageBytes" to "123".toByteArray(), "newWidth" to 8, "newHeight" to 8,
            "width" to 8, "height" to 8, "type" to "png")
        for ((channel, method) in listOf(scaler to "scaleAndStretchImage", "mean_calculator" to "getPathBound")) {
            assertEquals("123" to "Can't decode image byte array", error(channel, method, undecodable))
        }
        // An empty resultImagePath list answers "Result is empty" rather than an empty pathList.
        assertEquals("404" to "Result is empty", error("expand_image_processor", "postProcessExpandImage",
            expandArgs(listOf(20.0, 20.0, 60.0, 50.0), 0, emptyList())))
        // Map plus pair replaces originalImagePath with three bytes that cannot be decoded, while
        // every other argument stays valid.
        assertEquals("404" to "Can not decode image", error("expand_image_processor", "postProcessExpandImage",
            expandArgs(listOf(20.0, 20.0, 60.0, 50.0), 0, listOf(red)) + ("originalImagePath" to file(byteArrayOf(1, 2, 3)))))
        // A value stored under another type reads back as null.
        val prefs = "shared_preferences"
        // "s" holds a String and "i" an Int in the same file "f".
        host.call(prefs, "setString", hashMapOf("file" to "f", "key" to "s", "value" to "text"))
        host.call(prefs, "setInt", hashMapOf("file" to "f", "key" to "i", "value" to 5))
        // Reading a key with a getter for a different type answers null rather than an error.
        for ((method, key) in listOf("getInt" to "s", "getBool" to "s", "getString" to "i")) {
            assertEquals(method, Answer.Success(null), host.call(prefs, method, hashMapOf("file" to "f", "key" to key)))
        }
    }
}
