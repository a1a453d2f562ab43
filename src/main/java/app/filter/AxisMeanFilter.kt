package app.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter

/**
 * Two-input filter whose fragment shader averages sampleCount texels of the second input along one
 * axis for each output texel ([samplePoint] gives the texel i of them, at t), writing black where
 * the mean is zero and white elsewhere. The count reaches the shader's sampleCount uniform when it
 * draws.
 */
abstract class AxisMeanFilter(samplePoint: String) :
    GPUImageTwoInputFilter(VERTEX_SHADER, fragmentShader(samplePoint)) {
    private var sampleCount = 1

    fun setSampleCount(count: Int) {
        sampleCount = count
    }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sampleCount"), sampleCount)
    }

    companion object {
        fun fragmentShader(samplePoint: String) = """precision highp float;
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
        float t = (float(i) + 0.5) / float(sampleCount);
        sum += texture2D(inputImageTexture2, $samplePoint).rgb;
    }
    vec3 mean = sum / float(sampleCount);
    float used = max(mean.r, max(mean.g, mean.b)) > 0.0 ? 1.0 : 0.0;
    gl_FragColor = vec4(vec3(used), 1.0);
}"""

        const val VERTEX_SHADER = """attribute vec4 position;
attribute vec4 inputTextureCoordinate;
attribute vec4 inputTextureCoordinate2;

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;

void main()
{
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
    textureCoordinate2 = inputTextureCoordinate2.xy;
}"""
    }
}
