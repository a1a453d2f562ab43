// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage.GPUImage), a GL renderer; GL
// does not run here. Not the real thing; only the members the app calls. Filters are not run: the
// image set comes back as a copy.
package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class GPUImage(private val context: Context?) {
    private var image: Bitmap? = null
    private var filter: GPUImageFilter = GPUImageFilter()

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    fun setFilter(filter: GPUImageFilter) {
        this.filter = filter
    }

    /** A mutable ARGB_8888 copy of the image set; the filter is not applied. */
    val bitmapWithFilterApplied: Bitmap
        get() = image!!.copy(Bitmap.Config.ARGB_8888, true)
}
