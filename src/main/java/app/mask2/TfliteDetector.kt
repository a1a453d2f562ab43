package app.mask2

import android.content.Context
import android.graphics.Bitmap
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Objects
import org.tensorflow.lite.DataType
import org.tensorflow.lite.d_2
import org.tensorflow.lite.gpu.CompatibilityList

class TfliteDetector(val context: Context) {
    private val modelName = "SegmentationYoloV11LiteRT"

    private val imageProcessor: ye.f = ye.f.b_2()
        .d(xe.a_2(floatArrayOf(0f, 0f, 0f), floatArrayOf(255f, 255f, 255f)))
        .f()

    /**
     * This single field is reloaded on every call, so overlapping calls on one instance share it.
     */
    private var inputImage: ye.h_2 = ye.h_2(DataType.FLOAT32)

    // Initialize the interpreter options
    private val compatibilityList = CompatibilityList()

    init {
        // Inspect the details about the compatibilityList
        Objects.toString(compatibilityList.d())
    }

    // Analyze the compatibility of the device with the GPU TensorFlow Lite delegate
    // This method, isDelegateSupportedOnThisDevice, checks if the current device supports using GPU acceleration via the TensorFlow Lite GPU delegate.
    // It returns a boolean value (true or false) based on the device's compatibility with GPU acceleration.
    private val isGpuSupportedDevice = compatibilityList.e()

    private val options = d_2.a_2().apply {

        if (isGpuSupportedDevice) {
            val delegateOptions = compatibilityList.d()

            delegateOptions?.c()
            Objects.toString(delegateOptions?.b())
        } else {
            // If GPU is unavailable or unsupported, fallback to multi-threaded CPU execution.
            this.j(4)
        }
    }

    private val interpreter: d_2

    init {
        val modelBuffer = ve.a_2.a(context, "yolo11s-seg_float32_original_no_group.tflite")
        // Model creation is tried up to three times: first with the chosen options, then with the
        // CPU options, then with a default instance.
        interpreter = try {
            d_2.g(modelBuffer, options)
        } catch (e: RuntimeException) {
            e.toString()
            // If loading the model with the first options fails, fallback to default CPU options.
            val fallbackOptions = d_2.a_2().apply { j(4) }
            try {
                d_2.g(modelBuffer, fallbackOptions)
            } catch (fallbackError: RuntimeException) {
                // If this last attempt fails, the exception propagates out of the constructor.
                d_2.g(modelBuffer, d_2.a_2())
            }
        }
    }

    fun runInference(image: Bitmap): List<af.a_2> {
        val timeStart = System.currentTimeMillis()

        // Load image into input tensor and process it
        inputImage.i(image)
        val processedImage = imageProcessor.b(inputImage)

        // Prepare one output buffer per output tensor
        val outputCount = interpreter.S()
        val outputBuffers = ArrayList<af.a_2>()
        // One buffer is created for each interpreter output, in output order.
        for (index in 0 until outputCount) {
            val outputTensor = interpreter.d0(index)
            outputTensor.a()
            val buffer = af.a_2.f(outputTensor.c(), outputTensor.b())
            outputBuffers.add(buffer)
        }

        // Prepare outputs map
        val outputs = LinkedHashMap<Int, Any>()
        // Keys are output positions, so segment reads detections at 0 and prototypes at 1.
        for (index in 0 until outputBuffers.size) {
            outputs[index] = outputBuffers[index].h()
        }

        val timeRunStart = System.currentTimeMillis()
        interpreter.v(arrayOf(processedImage.b()), outputs)
        val timeRunEnd = System.currentTimeMillis()

        // These are the same buffer objects used to build the map passed to the run.
        return outputBuffers
    }
}
