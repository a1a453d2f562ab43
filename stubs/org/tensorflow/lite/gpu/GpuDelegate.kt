// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow.lite.gpu.GpuDelegate of
// tensorflow-lite-gpu, native only). Not the real thing: there is no GPU here, so it has no native
// handle. Only the members the project calls.
package org.tensorflow.lite.gpu

import org.tensorflow.lite.Delegate

class GpuDelegate(options: Options?) : Delegate {

    /** Delegate options; the defaults: precision loss allowed, fast single answer (0). */
    class Options {
        val isPrecisionLossAllowed: Boolean = true
        val inferencePreference: Int = 0
    }

    override fun getNativeHandle(): Long = throw UnsupportedOperationException("No GPU here")
}
