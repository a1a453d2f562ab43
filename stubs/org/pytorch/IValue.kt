// Stand-in for PyTorch Mobile (org.pytorch.IValue of pytorch_android), standing in together with
// the Module stand-in. Not the real thing: it holds a Tensor only.
package org.pytorch

class IValue private constructor(private val tensor: Tensor) {
    fun toTensor(): Tensor = tensor

    companion object {
        @JvmStatic
        fun from(tensor: Tensor): IValue = IValue(tensor)
    }
}
