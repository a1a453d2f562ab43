package app.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Lifts a mask by [amount]: every non-zero channel gains amount, capped at 1, and zero stays zero,
 * so the soft edge of the mask grows stronger without spreading. The amount reaches the shader's
 * amount uniform when it draws.
 */
class MaskAdjustFilter(private val amount: Float) :
    GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER) {

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "amount"), amount)
    }

    companion object {
        const val FRAGMENT_SHADER = """varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform lowp float amount;

void main()
{
    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = min(color + amount, 1.0) * sign(color);
}"""
    }
}
