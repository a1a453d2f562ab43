// Stand-in for PyTorch Mobile (org.pytorch.Module of pytorch_android, whose Module needs the native
// libpytorch_jni). Not the real thing: no model runs; forward answers its first input in the range
// its caller reads (an image model answers 0..255 for an input in 0..1): the values times 255.
package org.pytorch

import java.io.File

class Module private constructor(private val modelPath: String) {
    private var destroyed = false

    fun forward(vararg inputs: IValue): IValue {
        check(!destroyed) { "Module $modelPath has been destroyed" }
        require(inputs.isNotEmpty()) { "forward needs an input" }
        val input = inputs[0].toTensor()
        val values = input.dataAsFloatArray
        for (i in values.indices) values[i] *= 255f
        return IValue.from(Tensor.fromBlob(values, input.shape()))
    }

    fun destroy() {
        destroyed = true
    }

    companion object {
        /** Loads the model file at [modelPath]; it must exist. */
        @JvmStatic
        fun load(modelPath: String): Module {
            require(File(modelPath).isFile) { "No model file at $modelPath" }
            return Module(modelPath)
        }
    }
}
