package app.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter

/**
 * Two-input filter whose fragment shader averages sampleCount texels of the second input along one
 * axis for each output texel. The count reaches the shader's sampleCount uniform when it draws.
 */
abstract class AxisMeanFilter(fragmentShader: String) :
    GPUImageTwoInputFilter(VERTEX_SHADER, fragmentShader) {
    private var sampleCount = 1

    fun setSampleCount(count: Int) {
        sampleCount = count
    }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sampleCount"), sampleCount)
    }

    companion object {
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
