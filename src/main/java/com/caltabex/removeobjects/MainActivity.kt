/*
 * Hosts the Flutter UI: onCreate loads OpenCV's native libraries before the activity's own setup,
 * and configureFlutterEngine adds eight app plug-ins to the engine after the superclass has
 * configured it.
 */
package com.caltabex.removeobjects

import android.os.Bundle
import app.channel.ExpandImagePlugin
import app.channel.ImageScaleStretchPlugin
import app.channel.InpaintPlugin
import app.channel.MaskProcessor2
import app.channel.PathBoundsPlugin
import app.channel.ReviewPopupPlugin
import app.channel.SharedPreferencesPlugin
import app.channel.TorchInpaintPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import org.opencv.android.OpenCVLoader

class MainActivity : FlutterFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // OpenCV's natives must be loaded before any plug-in makes a Mat.
        OpenCVLoader.initDebug()
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first, so its configuration of the engine is in place before these adds.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ExpandImagePlugin())
        flutterEngine.plugins.add(ImageScaleStretchPlugin())
        flutterEngine.plugins.add(InpaintPlugin())
        flutterEngine.plugins.add(TorchInpaintPlugin())
        flutterEngine.plugins.add(SharedPreferencesPlugin())
        flutterEngine.plugins.add(PathBoundsPlugin())
        // ReviewPopupPlugin is the only one handed this activity, at construction.
        flutterEngine.plugins.add(ReviewPopupPlugin(this))
        flutterEngine.plugins.add(MaskProcessor2())
    }
}
