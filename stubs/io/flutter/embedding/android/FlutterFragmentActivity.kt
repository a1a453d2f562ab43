// Stand-in for Flutter's embedding (io.flutter.embedding.android.FlutterFragmentActivity): Flutter is
// the host program and is not served. Not the real thing: it shows no Flutter view; it makes the
// engine and lets the subclass configure it.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    /** The engine made in onCreate; the host sends its calls through its dartExecutor. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
