package app.effect

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Softens the edge of a blurred mask: smoothstep turns its linear ramp into an S-curve, so the
 * edge fades in and out without a visible start or end.
 */
class MaskSmoothFilter :
    GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER) {
    companion object {
        const val FRAGMENT_SHADER = """varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

void main()
{
    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = smoothstep(0.0, 1.0, color);
}"""
    }
}
