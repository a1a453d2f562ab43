/*
 * Opens a feedback popup when Flutter calls showPopupReview on its channel, using the activity
 * given at construction for its fragment manager and content resolver. The subject passed to
 * showPopupFeedback includes the device's ANDROID_ID. The call completes with null as soon as
 * showPopupFeedback returns, without waiting for the user. Any other method name gets
 * notImplemented.
 */
package app.channel

import android.graphics.Color
import android.provider.Settings
import com.caltabex.feedbackpopup.showPopupFeedback
import com.caltabex.removeobjects.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ReviewPopupPlugin(
    private val activity: MainActivity
) : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val channel = "com.caltabex.removeobjects/popup_review_channel"
    private val method = "showPopupReview"
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val methodChannel = MethodChannel(
            /* messenger = */ flutterPluginBinding.binaryMessenger,
            /* name = */ channel
        )
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == method) {
            val deviceId = Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            val fragmentManager = activity.supportFragmentManager
            showPopupFeedback(
                fragmentManager = fragmentManager,
                mail = "feedback@mail.example",
                subject = "Feedback for Remove Objects ($deviceId)",
                activity = activity,
                startColor = Color.parseColor("#000000"),
                endColor = Color.parseColor("#004F16"),
                null,
            )
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Detaching does nothing, so the activity reference lives as long as this plugin object.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }
}
