/*
 * Collapses a bitmap into a one-pixel strip by averaging with OpenCV: the bitmap is copied into a
 * Mat, reduced along one axis, then copied into a new ARGB_8888 bitmap of matching size.
 */
package app.channel

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

abstract class BitmapReducer {
    companion object{
        // Averages the image down to a single row
        fun reduceToRow(srcBitmap : Bitmap) : Bitmap {
            val mat = Mat()
            Utils.bitmapToMat(srcBitmap, mat)
            val reducedColsMat = Mat()
            // Dimension 0 averages each column over all rows, so a 640x480 image becomes 640x1;
            // reduceToColumn passes 1 and gets 1x480.
            Core.reduce(mat, reducedColsMat, 0, Core.REDUCE_AVG)
            val rowImage =
                Bitmap.createBitmap(srcBitmap.width, 1, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(reducedColsMat, rowImage)
            return rowImage
        }

        // Averages the image down to a single column
        fun reduceToColumn(srcBitmap: Bitmap) : Bitmap{
            val mat = Mat()
            Utils.bitmapToMat(srcBitmap, mat)
            val reducedColsMat = Mat()
            Core.reduce(mat, reducedColsMat, 1, Core.REDUCE_AVG)
            val columnImage =
                Bitmap.createBitmap(1, srcBitmap.height, Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(reducedColsMat, columnImage)
            return columnImage
        }
    }
}
