package app.filter

/**
 * Each output texel is black where the mean of sampleCount texels down its column of the second
 * input is zero, white elsewhere. Drawn into a width x 1 image it marks the used columns.
 */
class ColumnMeanFilter : AxisMeanFilter(FRAGMENT_SHADER) {
    companion object {
        const val FRAGMENT_SHADER = """precision highp float;
precision highp int;

varying highp vec2 textureCoordinate2;

uniform sampler2D inputImageTexture2;
uniform int sampleCount;

// GLSL ES 1.00 loops need a constant bound: the largest texture side GL offers.
const int maxSamples = 16384;

void main()
{
    vec3 sum = vec3(0.0);
    for (int i = 0; i < maxSamples; i++) {
        if (i >= sampleCount) {
            break;
        }
        float y = (float(i) + 0.5) / float(sampleCount);
        sum += texture2D(inputImageTexture2, vec2(textureCoordinate2.x, y)).rgb;
    }
    vec3 mean = sum / float(sampleCount);
    float used = max(mean.r, max(mean.g, mean.b)) > 0.0 ? 1.0 : 0.0;
    gl_FragColor = vec4(vec3(used), 1.0);
}"""
    }
}
