/*
 * Exercises the two inpainting channels, inpaint and inpaint_torch_script, through Host with
 * initialize, inpaint, cancel and terminate. It also tests PytorchInpainter.release,
 * TfliteInpainter.binarizeMask and TorchModelHolder.bitmapToTensor directly. The inputs are a
 * 64x48 orange JPEG and a black mask with a white rectangle, and each good answer must be a
 * 512x512 JPEG whose centre stays orange. sendInpaint posts a call on the engine's dart executor
 * without blocking. This lets a test overlap cancel or terminate with a running inpaint and then
 * poll an AtomicReference for the late answer.
 */
package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import com.caltabex.removeobjects.Answer
import com.caltabex.removeobjects.Host
import inpaint.PytorchInpainter
import inpaint.TfliteInpainter
import inpaint.TorchModelHolder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class InpaintTest {
    /**
     * Both channels are driven with the same method names and arguments.
     */
    private val channels = listOf("inpaint", "inpaint_torch_script")

    /**
     * Draws onto a 64x48 bitmap and returns JPEG bytes at quality 90.
     */
    private fun jpeg(draw: (Canvas) -> Unit): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private val orange = Color.rgb(200, 120, 40)

    /**
     * A shared argument map; tests copy it with HashMap(args) before removing or replacing keys,
     * so it is never changed. The mask is white only inside (16,12)-(40,30).
     */
    private val args = hashMapOf<String, Any?>(
        "image" to jpeg { it.drawColor(orange) },
        "mask" to jpeg { it.drawColor(Color.BLACK); it.clipRect(16, 12, 40, 30); it.drawColor(Color.WHITE) },
    )

    /** A 512x512 JPEG in the image's colours: each stand-in model gives back the image it is fed. */
    private fun assertResult512(answer: Answer) {
        val bytes = ((answer as Answer.Success).value as Map<*, *>)["result"] as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(512 to 512, bitmap.width to bitmap.height)
        val centre = bitmap.getPixel(256, 256)
        // Each channel of the centre must be within 11 of orange, which absorbs the loss from two
        // JPEG encodings.
        assertTrue("%08x".format(centre), listOf(Color::red, Color::green, Color::blue).all { abs(it(centre) - it(orange)) < 12 })
    }

    @Test
    fun inpaintOnEachChannelAnswers512JpegAndWritesACopy() {
        val host = Host()
        // The written copies are looked for in the app's external Pictures folder.
        val pictures = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        channels.forEachIndexed { i, channel ->
            assertEquals(channel, Answer.Success(true), host.call(channel, "initialize", null))
            assertResult512(host.call(channel, "inpaint", args))
            // Counts only non-empty files whose names start with result_inpaint_lama.
            val copies = { pictures.listFiles()!!.count { it.name.startsWith("result_inpaint_lama") && it.length() > 0 } }
            val deadline = System.currentTimeMillis() + 5000
            // The copy appears asynchronously, so this polls for up to 5 s until the count exceeds
            // i, the number of copies left by the earlier channels.
            while (copies() <= i && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // Each channel must add exactly one copy: one after the first channel and two after
            // the second.
            assertEquals(channel, i + 1, copies())
        }
    }

    @Test
    fun missingOrUndecodableArgumentAnswers404NamingIt() {
        val host = Host()
        for (channel in channels) {
            // Removing mask must yield a message containing "image: false, mask: true", and
            // removing image must yield the reverse pair.
            for ((missing, message) in listOf("mask" to "image: false, mask: true", "image" to "image: true, mask: false")) {
                val answer = host.call(channel, "inpaint", HashMap(args).apply { remove(missing) }) as Answer.Error
                assertEquals("404", answer.code)
                assertTrue("$channel: ${answer.message}", answer.message!!.contains(message))
            }
            // The three-byte image cannot be decoded; the call is given a 5000 ms timeout.
            val answer = host.call(channel, "inpaint", HashMap(args).apply { put("image", byteArrayOf(1, 2, 3)) }, timeoutMs = 5000)
            assertTrue("$channel: $answer", answer is Answer.Error && answer.code == "404" && answer.message!!.startsWith("Can't decode image"))
        }
    }

    /** Sends an inpaint call without waiting; its answer lands in the reference. */
    private fun sendInpaint(host: Host, channel: String) = AtomicReference<Answer?>().also { answer ->
        host.activity.flutterEngine!!.dartExecutor.send(
            "com.caltabex.removeobjects/$channel", MethodCall("inpaint", args),
            object : MethodChannel.Result {
                // Each callback stores the matching Answer kind, so the late answer compares with
                // the same values as those Host.call returns.
                override fun success(result: Any?) = answer.set(Answer.Success(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer.set(Answer.Error(errorCode, errorMessage, errorDetails))
                override fun notImplemented() = answer.set(Answer.NotImplemented)
            })
    }

    /**
     * The cancelled run may never have started, so a null answer is accepted as well as the
     * cancellation error.
     */
    @Test
    fun cancelledTorchInpaintAnswersNoResult() {
        val host = Host()
        val cancelled = sendInpaint(host, "inpaint_torch_script")
        // cancel answers true at once, without waiting for the pending inpaint.
        assertEquals(Answer.Success(true), host.call("inpaint_torch_script", "cancel", null))
        // A later run answers in full; by then the cancelled one has answered too, if it had begun.
        assertResult512(host.call("inpaint_torch_script", "inpaint", args))
        assertTrue("${cancelled.get()}", cancelled.get().let { it == null || it == Answer.Error("404", "Inpaint cancelled", null) })
    }

    @Test
    fun terminateAnswersAfterARunningInpaintAndTheNextInpaintBuildsANewEngine() {
        val host = Host()
        for (channel in channels) {
            assertEquals(channel, Answer.Success(true), host.call(channel, "initialize", null))
            val running = sendInpaint(host, channel)
            // terminate is given 20 s because it answers only after the running inpaint has
            // finished.
            assertEquals(channel, Answer.Success(true), host.call(channel, "terminate", null, timeoutMs = 20000))
            val deadline = System.currentTimeMillis() + 5000
            // Polls for up to 5 s, since the running inpaint's answer may arrive on another thread
            // after terminate returns.
            while (running.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertResult512(running.get()!!)
            // The next inpaint after terminate must still succeed, on a newly built engine.
            assertResult512(host.call(channel, "inpaint", args, timeoutMs = 20000))
        }
    }

    @Test
    fun releaseWaitsForTheRunningForwardPass() {
        // Uses the inpainter directly with a 512x512 image, bypassing the channels.
        val inpainter = PytorchInpainter(RuntimeEnvironment.getApplication())
        val image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val outcome = CompletableFuture<Any>()
        // Both the success and the error callbacks complete the same future, so its value tells
        // which callback ran.
        inpainter.inpaint(image, image, { outcome.complete(it) }, { outcome.complete(it) })
        inpainter.release()
        // getNow does not block, so the result must already be a Bitmap when release returns,
        // which shows release waited for the pass.
        assertTrue("${outcome.getNow(null)}", outcome.getNow(null) is Bitmap)
    }

    @Test
    fun binarizeMaskMakesAboveZeroOneAndTheRestZero() {
        val mask = TensorBuffer.createFixedSize(intArrayOf(1, 2, 2), DataType.FLOAT32)
        // The four values test a clear positive, a tiny positive, zero and a negative.
        mask.loadArray(floatArrayOf(0.5f, 0.003f, 0f, -1f))
        val binary = TfliteInpainter.binarizeMask(mask)
        // Any value above zero becomes 1 and the rest become 0, so 0.003 maps to 1 while 0 and -1
        // map to 0.
        assertArrayEquals(floatArrayOf(1f, 1f, 0f, 0f), binary.floatArray, 0f)
        // The input's [1, 2, 2] shape is kept.
        assertArrayEquals(intArrayOf(1, 2, 2), binary.shape)
    }

    @Test
    fun bitmapToTensorChecksTheShape() {
        val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        // Shape [1, 1, 3, 4] means height 3 and width 4, matching the 4x3 bitmap.
        assertArrayEquals(longArrayOf(1, 1, 3, 4), TorchModelHolder.bitmapToTensor(bitmap, longArrayOf(1, 1, 3, 4)).shape())
        // A wrong height (4) and a wrong width (3) are each tried; either one must throw.
        for (shape in listOf(longArrayOf(1, 1, 4, 4), longArrayOf(1, 1, 3, 3))) {
            val e = assertThrows(IllegalArgumentException::class.java) { TorchModelHolder.bitmapToTensor(bitmap, shape) }
            // The message names the bitmap as width x height, here (4x3).
            assertTrue(e.message, e.message!!.startsWith("Bitmap dimensions (4x3)"))
        }
    }
}
