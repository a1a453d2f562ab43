package app.filter

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Binarizes a mask: texels whose luminance reaches one half become opaque white, the rest
 * transparent black.
 */
class MaskCleanupFilter :
    GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER) {
    companion object {
        const val FRAGMENT_SHADER = """varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

const lowp vec3 luminanceWeight = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);
    lowp float covered = step(0.5, dot(color.rgb, luminanceWeight));
    gl_FragColor = vec4(vec3(covered), covered);
}"""
    }
}
