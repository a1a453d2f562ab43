/*
 * Shows a feedback popup as a bottom sheet whose dialog the fragment builds itself. The window is
 * configured in onCreateView before the layout is inflated and bound. onViewCreated then paints a
 * rounded two-colour gradient, plays enter animations and wires the two buttons. Dismiss reports
 * to onHandle and closes the popup. Send closes it, tries to open a mailto link for the given
 * address and subject, then reports.
 */
package com.caltabex.feedbackpopup

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import androidx.core.util.TypedValueCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.FeedbackBinding
import popup.AnimRes
import popup.LayoutRes
import popup.PopupDialog
import popup.StyleRes

class FeedbackDialog(
    private val email: String, private val subject: String,
    private val onHandle: ((Unit) -> Unit)?,
    private val startColor: Int, private val endColor: Int
) : BottomSheetDialogFragment() {

    private lateinit var binding: FeedbackBinding
    private var dialog: PopupDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because a DialogFragment style only takes effect if it is
        // set before onCreateDialog builds the dialog.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, StyleRes.popupStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = PopupDialog(requireContext())
        return dialog!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment lifecycle calls onCreateDialog before onCreateView, so dialog is set by now
        // and the throw only fires if that order breaks. setCancelable(false) leaves the two
        // buttons as the way shown here to close the popup.
        dialog?.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setDimAmount(0f)
            setCancelable(false)
        } ?: throw IllegalStateException("Dialog not yet created")

        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.feedbackPopup, container, false)
        binding = FeedbackBinding.bind(view)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(startColor, endColor)
        )
        // The radius is converted from dp using the screen density, so 28 dp at density 2.0 gives
        // 56 px.
        gradient.cornerRadius = TypedValueCompat.dpToPx(
            28f,
            requireContext().resources.displayMetrics
        )
        binding.background.background = gradient

        startPostponedEnterTransition()

        AnimationUtils.loadAnimation(requireContext(), AnimRes.contentEnter)
            .run { binding.content.startAnimation(this) }

        AnimationUtils.loadAnimation(requireContext(), AnimRes.backgroundEnter)
            .apply {
                // Cubic Bézier easing with control points (0.35, 0.12) and (0.02, 0.99), used on
                // the background animation only.
                interpolator = PathInterpolator(.35f, .12f, .02f, .99f)
            }.run { binding.background.startAnimation(this) }

        binding.dismissButton.setOnClickListener(this::onDismissClick)
        binding.sendButton.setOnClickListener(this::onSendClick)
    }

    private fun sendMail() {
        // Create Intent
        val intent = Intent(Intent.ACTION_VIEW)

        val text = ""

        // Only subject and body are percent-encoded, so a subject "Hi there" becomes "Hi%20there";
        // the address is inserted as given.
        val data = "mailto:$email?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(text)
        intent.data = Uri.parse(data)

        // Extra
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // Start Intent; with no app for mailto links there is nothing to open.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * The caller is notified before the popup closes.
     */
    private fun onDismissClick(view: View) {
        onHandle?.invoke(Unit)
        dismiss()
    }
    /**
     * The popup closes first and onHandle runs last. onHandle still runs when no app takes the
     * link, because sendMail swallows that exception.
     */
    private fun onSendClick(view: View) {
        dismiss()
        sendMail()
        onHandle?.invoke(Unit)
    }
}
