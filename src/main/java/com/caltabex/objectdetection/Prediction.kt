package com.caltabex.objectdetection

import android.graphics.RectF
import java.util.UUID

/**
 * One decoded detection: its box in detector pixels, best class and score, and the 32 mask
 * coefficients that weight the prototype planes.
 */
data class Prediction(
    val id: UUID = UUID.randomUUID(),
    val classIndex: Int,
    val score: Float,
    val rect: RectF,
    val maskCoefficients: List<Float>
)
