package popup

import com.caltabex.removeobjects.R

/** Theme of the popups. */
object StyleRes {
    val popupStyle = R.style.PopupStyle
}
