// Stand-in for Flutter's embedding (io.flutter.plugin.common.StandardMethodCodec): Flutter is the host
// program and is not served. Not the real thing: a marker, as the host hands values over unencoded.
package io.flutter.plugin.common

class StandardMethodCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
