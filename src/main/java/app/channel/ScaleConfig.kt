package app.channel

/**
 * Scale from the 640 detector space to the 896 canvas.
 */
object ScaleConfig {
    val scaleFactor = 1.4f
}
