// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow.lite.gpu.CompatibilityList of
// tensorflow-lite-gpu, native only). Not the real thing: there is no GPU here, so no device is
// supported and the best options are the default ones.
package org.tensorflow.lite.gpu

class CompatibilityList {
    val isDelegateSupportedOnThisDevice: Boolean
        get() = false

    val bestOptionsForThisDevice: GpuDelegate.Options
        get() = GpuDelegate.Options()
}
