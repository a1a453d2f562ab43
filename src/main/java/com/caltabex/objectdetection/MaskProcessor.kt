package com.caltabex.objectdetection

/**
 * The project's native mask library (src/main/c/objectdetection.c, loaded as "objectdetection").
 */
object MaskProcessor {
    /**
     * Splits a channel-first tensor into [num] planes of width x height, one byte array a plane
     * holding its float values (4 bytes each, native order).
     */
    @JvmStatic
    external fun getMaskProtosWithNE10(tensor: FloatArray, num: Int, width: Int, height: Int): Array<ByteArray>

    /**
     * Sigmoid of the coefficient-weighted sum of the planes (each cropWidth x cropHeight, summed in
     * [scratch]), scaled up to maskWidth x maskHeight and zero outside [box] (left, top, right,
     * bottom in mask pixels): one byte a pixel, 255 where above [threshold], else 0.
     */
    @JvmStatic
    external fun blendMasksNE10(
        protos: Array<ByteArray>,
        coefficients: FloatArray,
        cropWidth: Int,
        cropHeight: Int,
        maskWidth: Int,
        maskHeight: Int,
        scratch: FloatArray,
        box: FloatArray,
        threshold: Float
    ): ByteArray
}
