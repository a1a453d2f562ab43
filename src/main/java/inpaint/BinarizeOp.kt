package inpaint

import org.tensorflow.lite.support.common.TensorOperator
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Binarizes a mask tensor with [TfliteInpainter.binarize]: above zero becomes 1, the rest 0.
 */
class BinarizeOp : TensorOperator {
    override fun apply(input: TensorBuffer): TensorBuffer {
        return TfliteInpainter.binarize(input)
    }
}
