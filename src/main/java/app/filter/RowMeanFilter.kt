package app.filter

/**
 * Each output texel is black where the mean of sampleCount texels along its row of the second
 * input is zero, white elsewhere. Drawn into a 1 x height image it marks the used rows.
 */
class RowMeanFilter : AxisMeanFilter("vec2(t, textureCoordinate2.y)")
