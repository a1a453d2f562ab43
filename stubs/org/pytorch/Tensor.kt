// Stand-in for PyTorch Mobile (org.pytorch.Tensor of pytorch_android), standing in together with
// the Module stand-in. Not the real thing: a float32 tensor only.
package org.pytorch

class Tensor private constructor(private val data: FloatArray, private val shape: LongArray) {
    /** A copy of the values, in row order. */
    val dataAsFloatArray: FloatArray
        get() = data.copyOf()

    fun shape(): LongArray = shape.copyOf()

    companion object {
        /** A tensor of [shape] holding a copy of [data]; their sizes must agree. */
        @JvmStatic
        fun fromBlob(data: FloatArray, shape: LongArray): Tensor {
            require(shape.all { it >= 0 }) { "Shape elements must be non negative" }
            val numel = shape.fold(1L) { product, dim -> product * dim }
            require(numel == data.size.toLong()) {
                "Inconsistent data capacity:${data.size} and shape number elements:$numel"
            }
            return Tensor(data.copyOf(), shape.copyOf())
        }
    }
}
