/*
 * Runs a TensorFlow Lite inpainting model on 512x512 inputs. The constructor maps the model asset
 * and builds the interpreter, using a GPU delegate when the device supports one and falling back
 * to CPU settings if creation fails. runModel scales and normalizes the image and the mask and
 * passes them as inputs 0 and 1. It also allocates one buffer per model output for the interpreter
 * to fill. close releases the interpreter and then the delegate, after which runModel cannot be
 * used. The companion's helpers threshold a mask buffer to 0 and 1 without needing an instance.
 */
package inpaint

import android.content.Context
import android.graphics.Bitmap
import java.util.LinkedHashMap
import org.tensorflow.lite.DataType
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.TransformToGrayscaleOp
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TfliteInpainter(val context: Context) {
    private val tag = "LiteRTLama"
    /**
     * The image has already been scaled to 512x512, so the resize leaves its size unchanged.
     * NormalizeOp computes (x - 0) / 255 per channel, so a channel value of 255 becomes 1.0 and
     * 128 becomes about 0.502.
     */
    private val imageProcessor: ImageProcessor = ImageProcessor.Builder()
        .add(ResizeOp(512, 512, ResizeOp.ResizeMethod.BILINEAR))
        .add(
            NormalizeOp(
                floatArrayOf(0f, 0f, 0f),
                floatArrayOf(255.0f, 255.0f, 255.0f)
            )
        ).build()
    private val maskProcessor: ImageProcessor =
        ImageProcessor.Builder()
            .add(ResizeOp(512, 512, ResizeOp.ResizeMethod.BILINEAR))
            .add(TransformToGrayscaleOp())
            .add(NormalizeOp(floatArrayOf(0f), floatArrayOf(255.0f)))
            .build()
    /**
     * Used for the mask in runModel. A single mean of 0 and std of 255 apply to the one grayscale
     * channel, so values reach BinarizeOp in the range 0..1.
     */
    private var binaryMaskProcessor = ImageProcessor.Builder()
        .add(TransformToGrayscaleOp())
        .add(NormalizeOp(0f, 255f))
        .add(BinarizeOp())
        .build()


    private var interpreter: InterpreterApi
    private var gpuDelegate: GpuDelegate? = null

    init {
        // Check GPU compatibility first
        val compatList = CompatibilityList()

        val options = InterpreterApi.Options()

        if (compatList.isDelegateSupportedOnThisDevice) {
            // Try GPU first
            val gpuOptions = compatList.bestOptionsForThisDevice
            // The delegate is kept in gpuDelegate so that close, or the fallback below, can
            // release it.
            options.addDelegate(GpuDelegate(gpuOptions).also { gpuDelegate = it })
        } else {
            // Fallback to 4 CPU threads
            options.setNumThreads(4)
        }

        // Set for both the GPU and the CPU configuration.
        options.setUseXNNPACK(true)
        val buffer = FileUtil.loadMappedFile(context, "lama_dilated.tflite")
        // Every attempt uses the same mapped buffer. Each retry drops something: first the
        // delegate (four CPU threads, XNNPACK kept), then XNNPACK as well. A failure in the last
        // attempt propagates out of the constructor.
        try {
            interpreter = InterpreterApi.create(
                buffer,
                options
            )
        } catch (e: RuntimeException) {
            // The retries run without the delegate, so it is closed here.
            gpuDelegate?.close()
            gpuDelegate = null
            try {
                interpreter = InterpreterApi.create(
                    buffer, InterpreterApi.Options().apply {
                        setNumThreads(4)
                        setUseXNNPACK(true)
                    }
                )
            } catch (e: RuntimeException) {
                interpreter = InterpreterApi.create(
                    buffer, InterpreterApi.Options().apply {
                        setNumThreads(4)
                    }
                )
            }

        }

    }

    fun runModel(image: Bitmap, mask: Bitmap): MutableList<TensorBuffer> {
        // createScaledBitmap with filtering does the resize to the model's fixed 512x512 input
        // before any processor runs.
        var inputImage = TensorImage(DataType.FLOAT32).apply {
            load(
                Bitmap.createScaledBitmap(
                    image, 512, 512, true
                )
            )
        }

        inputImage = imageProcessor.process(inputImage)
        var inputMask = TensorImage(DataType.FLOAT32).apply {
            load(Bitmap.createScaledBitmap(mask, 512, 512, true))
        }
        // Grayscale conversion leaves a single channel, so the mask buffer holds 512*512 floats
        // against the image's 512*512*3.
        inputMask = binaryMaskProcessor.process(inputMask)
        val outputs: MutableList<TensorBuffer> = ArrayList()
        // Each output buffer takes the shape and data type the interpreter reports, so this
        // follows whatever outputs the model declares.
        for (i in 0 until interpreter.outputTensorCount) {
            val outputTensor = interpreter.getOutputTensor(i)
            outputs.add(TensorBuffer.createFixedSize(outputTensor.shape(), outputTensor.dataType()))
        }
        // Keys are output indices. The interpreter writes straight into these buffers, which is
        // how the returned list gets its values.
        val outputMap: MutableMap<Int, Any> = LinkedHashMap()
        for (i in outputs.indices) {
            outputMap[i] = outputs[i].buffer
        }
        // Position in this array is the model's input index: image first, mask second.
        val inputArray = arrayOf<Any>(inputImage.buffer, inputMask.buffer)

        interpreter.runForMultipleInputsOutputs(inputArray, outputMap)

        return outputs
        // The 'outputs' list holds the results after inference
    }

    fun close() {
        // The interpreter is closed before the delegate it may still reference.
        interpreter.close()
        gpuDelegate?.close()
    }

    companion object {
        @JvmStatic
        fun binarizeMask(mask: TensorBuffer): TensorBuffer {
            val pixels: FloatArray = mask.floatArray
            for (i in pixels.indices) {
                pixels[i] = if (pixels[i] > 0) 1f else 0f
            }
            val binMask: TensorBuffer =
                TensorBuffer.createFixedSize(mask.shape, DataType.FLOAT32)
            binMask.loadArray(pixels, mask.shape)
            return binMask
        }

        @JvmStatic
        fun binarize(mask: TensorBuffer): TensorBuffer {
            return binarizeMask(mask)
        }
    }

}
