package popup

import com.caltabex.removeobjects.R

/** Layouts of the popups. */
object LayoutRes {
    val feedbackPopup = R.layout.feedback_popup
    val ratePopup = R.layout.rate_popup
}
