// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter); GL
// does not run here, so no program is built and nothing is drawn. Not the real thing; only the
// members the app calls. The shaders are kept as given.
package jp.co.cyberagent.android.gpuimage.filter

open class GPUImageFilter(val vertexShader: String, val fragmentShader: String) {
    constructor() : this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER)

    /** The GL program id; 0 as no program is built here. */
    val program: Int
        get() = 0

    /** Called while drawing, with the program in use, before the quad is drawn; never here. */
    protected open fun onDrawArraysPre() {
    }

    companion object {
        const val NO_FILTER_VERTEX_SHADER = """attribute vec4 position;
attribute vec4 inputTextureCoordinate;

varying vec2 textureCoordinate;

void main()
{
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
}"""
        const val NO_FILTER_FRAGMENT_SHADER = """varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

void main()
{
    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
}"""
    }
}
