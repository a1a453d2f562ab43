package inpaint

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import org.pytorch.Module
import org.pytorch.Tensor

class TorchModelHolder(val context: Context) {

    private val module: Module
    private val tag = "TorchscriptLama"

    /**
     * Module.load needs a file path, not an asset stream, so the asset is copied into filesDir.
     * The copy is skipped when a non-empty file already exists, so later calls reuse it.
     */
    fun getModelPath(context: Context, modelFileName: String): String {
        val file = File(context.filesDir, modelFileName)

        if (!file.exists() || file.length() <= 0) {
            context.assets.open(modelFileName).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    while ((inputStream.read(buffer).also { read = it }) != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                }
            }
        }
        return file.absolutePath
    }

    init {
        // Copy model from assets to internal storage if needed
        context.assets.open("lama_android_2.pt").close()
        module = Module.load(
            getModelPath(
                context, "lama_android_2.pt"
            )
        )
    }

    fun getModule(): Module {
        return module
    }

    fun destroyModel() {
        module.destroy()
    }

    companion object {
        private val ZERO_MEAN = floatArrayOf(0f, 0f, 0f)

        private val ONE_STD = floatArrayOf(1f, 1f, 1f)

        /**
         * maskShape is NCHW: index 2 must equal the bitmap height and index 3 its width. Otherwise
         * IllegalArgumentException is thrown before any tensor is made.
         */
        fun bitmapToTensor(bitmap: Bitmap, maskShape: LongArray): Tensor {
            val height = bitmap.height
            val width = bitmap.width

            // Create a new array to hold the pixel values.
            val floatArray = FloatArray(width * height)

            // Verify bitmap dimensions
            if (width.toLong() != maskShape[3] || height.toLong() != maskShape[2]) {
                throw IllegalArgumentException(
                    "Bitmap dimensions (${width}x$height) " +
                            "do not match mask shape (" + maskShape[3] + "x" + maskShape[2] + ")"
                )
            }

            // We are assuming that there's only one channel. If your mask has multiple channels,
            // adjust the inner loop accordingly.
            for (h in 0 until height) {
                for (w in 0 until width) {
                    // Get the pixel color and extract the value of one channel
                    // Normalizing the value to 0.0-1.0
                    val color = bitmap.getPixel(w, h)
                    // Row-major, one value per pixel, from the low byte only. 0xFFFF8040 gives
                    // 0x40 = 64, stored as about 0.251.
                    floatArray[h * width + w] = (color and 0xFF) / 255.0f // Extracting only the lowest (blue) channel
                }
            }

            // Create a tensor using the filled float array
            val tensor = Tensor.fromBlob(floatArray, maskShape)
            return tensor
        }

        /**
         * Shared array, returned without copying. Changing it changes the normalisation for every
         * caller.
         */
        fun zeroMeanValues(): FloatArray {
            return ZERO_MEAN
        }

        /**
         * Together with ZERO_MEAN, this leaves the 0..1 pixel values from TensorImageUtils
         * unchanged. It is also a shared array.
         */
        fun oneStdValues(): FloatArray {
            return ONE_STD
        }
    }
}
