/*
 * Typed handles to the rate popup's views: bind casts the given root to FrameLayout and finds its
 * three children by id.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.caltabex.removeobjects.R

/**
 * Views of the rate popup layout (res/layout/rate_popup.xml).
 */
class RateBinding private constructor(
    val root: FrameLayout,
    val background: View,
    val content: LinearLayout,
    val rateButton: Button
) {
    companion object {
        /**
         * A root that isn't a FrameLayout, or a missing id, makes bind throw rather than return.
         */
        @JvmStatic
        fun bind(view: View): RateBinding = RateBinding(
            view as FrameLayout,
            view.requireViewById(R.id.background),
            view.requireViewById(R.id.content),
            view.requireViewById(R.id.rate_button)
        )
    }
}
