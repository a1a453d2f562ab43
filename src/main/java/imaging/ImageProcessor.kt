package imaging

import android.content.Context
import android.graphics.Bitmap
import operators.Operator

/**
 * Runs the added operators in order over the loaded bitmap.
 */
class ImageProcessor(val context: Context) {
    private var bitmap: Bitmap? = null
    private val operators = mutableListOf<Operator>()

    fun load(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    fun add(operator: Operator) {
        operators.add(operator)
    }

    /** The result, or null if nothing is loaded or an operator gives null. */
    fun process(): Bitmap? {
        return operators.fold(bitmap ?: return null) { current, operator -> operator.apply(current) ?: return null }
    }
}
