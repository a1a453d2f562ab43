package popup

import com.caltabex.removeobjects.R

/** Enter animations of the popups. */
object AnimRes {
    val contentEnter = R.anim.popup_content_enter
    val backgroundEnter = R.anim.popup_background_enter
}
