/*
 * Runs a TorchScript inpainting model on a background thread and returns the filled-in image as a
 * bitmap. inpaint starts a new thread for each request and stores it in worker. That thread turns
 * the image and mask into tensors, runs the module owned by TorchModelHolder, and builds an opaque
 * bitmap from the first three output planes. release destroys the module that every later call
 * would use, so it has to come last.
 */
package inpaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.pytorch.IValue
import org.pytorch.Tensor
import org.pytorch.torchvision.TensorImageUtils

class PytorchInpainter(applicationContext: Context) {

    private companion object {

        fun runInference(
            image: Bitmap,
            mask: Bitmap,
            accessor: PytorchInpainter,
            callback: (Bitmap) -> Unit,
            failback: (Exception) -> Unit,
        ) {
            try {
               // A mean of 0 and a std of 1 leave the library's per-channel scaling unshifted.
               val imageTensor = TensorImageUtils.bitmapToFloat32Tensor(
                    image,
                    TorchModelHolder.zeroMeanValues(), TorchModelHolder.oneStdValues()
                )
               // The shape comes from the mask's own size, so the size check in bitmapToTensor
               // always passes. Only the lowest colour byte of each pixel is used.
               val maskTensor = TorchModelHolder.bitmapToTensor(
                    mask, longArrayOf(1,1, mask.height.toLong(), mask.width.toLong())
                )
                val outputTensor = accessor.modelHolder.getModule()
                    .forward(IValue.from(imageTensor), IValue.from(maskTensor))

                val rearranged = outputTensor.toTensor().dataAsFloatArray

                val outShape = outputTensor.toTensor().shape()
                val height = outShape[2].toInt()
                val width = outShape[3].toInt()

                val pixelArray = IntArray(width * height)

                // The output is planar. For a 512x512 result, pixel i takes red at i, green at i +
                // 262144 and blue at i + 524288. Values are truncated to Int, not rescaled.
                for (i in 0 until width * height) {
                    val r = rearranged[i].toInt()
                    val g = rearranged[i + width * height].toInt()
                    val b = rearranged[i + width * height * 2].toInt()

                    pixelArray[i] = Color.argb(
                        255, r, g, b
                    )
                }
                val bmp = Bitmap.createBitmap(
                    pixelArray,
                    width, height, Bitmap.Config.ARGB_8888
                )

                // The callback runs on the worker thread, and any exception it throws is caught
                // below and passed to failback.
                callback.invoke(bmp)
            } catch (e: Exception) {
                failback.invoke(e)
            }
        }
    }

    private val modelHolder = TorchModelHolder(applicationContext)
    private val tag = "LamaRunner"

    @Volatile
    private var worker: Thread? = null

    fun inpaint(image: Bitmap, mask: Bitmap, onResult: (Bitmap) -> Unit, onError: (Exception) -> Unit) {
        // Each call replaces worker, so cancelWorker and release reach only the latest thread.
        worker = Thread {
            runInference(
                image,
                mask,
                this,
                onResult,
                onError
            )
        }
        worker?.start()
    }

    fun cancelWorker() {
        worker?.interrupt()
        worker = null
    }
    fun release() {
        // The interrupt does not stop a running forward pass, so it is waited for before the model
        // is destroyed.
        val running = worker
        cancelWorker()
        running?.join()
        modelHolder.destroyModel()
    }
}
