// Stand-in for OpenCV for Android (org.opencv.android.OpenCVLoader): the Android natives are not
// usable here, so it loads the desktop natives of the served org.openpnp:opencv jar. Not the real
// thing; only the members the app calls.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    private val loaded: Boolean by lazy {
        runCatching { OpenCV.loadLocally() }.isSuccess
    }

    /** Loads the OpenCV natives once; true when they are loaded. */
    @JvmStatic
    fun initDebug(): Boolean = loaded
}
