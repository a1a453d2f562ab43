package app.mask2

import android.content.Context
import android.graphics.Bitmap
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Objects
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class TfliteDetector(val context: Context) {
    private val modelName = "SegmentationYoloV11LiteRT"

    private val imageProcessor: ImageProcessor = ImageProcessor.Builder()
        .add(NormalizeOp(floatArrayOf(0f, 0f, 0f), floatArrayOf(255f, 255f, 255f)))
        .build()

    /**
     * This single field is reloaded on every call, so overlapping calls on one instance share it.
     */
    private var inputImage: TensorImage = TensorImage(DataType.FLOAT32)

    // Initialize the interpreter options
    private val compatibilityList = CompatibilityList()

    init {
        // Inspect the details about the compatibilityList
        Objects.toString(compatibilityList.bestOptionsForThisDevice)
    }

    // Analyze the compatibility of the device with the GPU TensorFlow Lite delegate
    // This method, isDelegateSupportedOnThisDevice, checks if the current device supports using GPU acceleration via the TensorFlow Lite GPU delegate.
    // It returns a boolean value (true or false) based on the device's compatibility with GPU acceleration.
    private val isGpuSupportedDevice = compatibilityList.isDelegateSupportedOnThisDevice

    private val options = Interpreter.Options().apply {

        if (isGpuSupportedDevice) {
            val delegateOptions = compatibilityList.bestOptionsForThisDevice

            delegateOptions?.isPrecisionLossAllowed
            Objects.toString(delegateOptions?.inferencePreference)
        } else {
            // If GPU is unavailable or unsupported, fallback to multi-threaded CPU execution.
            this.setNumThreads(4)
        }
    }

    private val interpreter: Interpreter

    init {
        val modelBuffer = FileUtil.loadMappedFile(context, "yolo11s-seg_float32_original_no_group.tflite")
        // Model creation is tried up to three times: first with the chosen options, then with the
        // CPU options, then with a default instance.
        interpreter = try {
            Interpreter(modelBuffer, options)
        } catch (e: RuntimeException) {
            // If loading the model with the first options fails, fallback to default CPU options.
            val fallbackOptions = Interpreter.Options().apply { setNumThreads(4) }
            try {
                Interpreter(modelBuffer, fallbackOptions)
            } catch (fallbackError: RuntimeException) {
                // If this last attempt fails, the exception propagates out of the constructor.
                Interpreter(modelBuffer, Interpreter.Options())
            }
        }
    }

    fun runInference(image: Bitmap): List<TensorBuffer> {
        // Load image into input tensor and process it
        inputImage.load(image)
        val processedImage = imageProcessor.process(inputImage)

        // Prepare one output buffer per output tensor
        val outputCount = interpreter.outputTensorCount
        val outputBuffers = ArrayList<TensorBuffer>()
        // One buffer is created for each interpreter output, in output order.
        for (index in 0 until outputCount) {
            val outputTensor = interpreter.getOutputTensor(index)
            val buffer = TensorBuffer.createFixedSize(outputTensor.shape(), outputTensor.dataType())
            outputBuffers.add(buffer)
        }

        // Prepare outputs map
        val outputs = LinkedHashMap<Int, Any>()
        // Keys are output positions, so segment reads detections at 0 and prototypes at 1.
        for (index in 0 until outputBuffers.size) {
            outputs[index] = outputBuffers[index].buffer
        }

        interpreter.runForMultipleInputsOutputs(arrayOf(processedImage.buffer), outputs)

        // These are the same buffer objects used to build the map passed to the run.
        return outputBuffers
    }
}
