/*
 * Typed handles to the feedback popup's views: bind casts the given root to FrameLayout and finds
 * its four children by id.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.caltabex.removeobjects.R

/**
 * Views of the feedback popup layout (res/layout/feedback_popup.xml).
 */
class FeedbackBinding private constructor(
    val root: FrameLayout,
    val background: View,
    val content: LinearLayout,
    val dismissButton: Button,
    val sendButton: Button
) {
    companion object {
        /**
         * Fails instead of giving a partial binding: a non-FrameLayout root throws
         * ClassCastException and a missing id makes requireViewById throw.
         */
        @JvmStatic
        fun bind(view: View): FeedbackBinding = FeedbackBinding(
            view as FrameLayout,
            view.requireViewById(R.id.background),
            view.requireViewById(R.id.content),
            view.requireViewById(R.id.dismiss_button),
            view.requireViewById(R.id.send_button)
        )
    }
}
