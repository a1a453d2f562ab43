package app.filter

/**
 * Each output texel is black where the mean of sampleCount texels down its column of the second
 * input is zero, white elsewhere. Drawn into a width x 1 image it marks the used columns.
 */
class ColumnMeanFilter : AxisMeanFilter("vec2(textureCoordinate2.x, t)")
