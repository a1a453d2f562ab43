// Stand-in for the GPUImage library
// (jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter); GL does not run here. Not the
// real thing; only the members the app calls. The second input is kept as set.
package jp.co.cyberagent.android.gpuimage.filter

import android.graphics.Bitmap

open class GPUImageTwoInputFilter(vertexShader: String, fragmentShader: String) :
    GPUImageFilter(vertexShader, fragmentShader) {
    /** The second input (inputImageTexture2). */
    private var secondImage: Bitmap? = null

    fun setBitmap(bitmap: Bitmap) {
        secondImage = bitmap
    }
}
