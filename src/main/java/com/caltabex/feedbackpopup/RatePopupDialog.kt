/*
 * Shows a rate popup as a bottom sheet with the same dialog setup, gradient and enter animations
 * as the feedback popup, but with a single rate button. A click closes the popup and starts an
 * in-app review in two asynchronous steps. requestReviewFlow yields a ReviewInfo task, and
 * onReviewInfoReady passes that result and the activity to launchReviewFlow. onFlowCompleted then
 * reports to onHandle. Each step is skipped when its manager or activity is null.
 */
package com.caltabex.feedbackpopup

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import androidx.core.util.TypedValueCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.RateBinding
import popup.AnimRes
import popup.LayoutRes
import popup.PopupDialog
import popup.StyleRes
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

/**
 * Every argument has a default, so a popup built with none still shows and animates, but its rate
 * button only closes it because requestReview does nothing without a reviewManager.
 */
class RatePopupDialog(
    private val activity: FragmentActivity? = null,
    private val reviewManager: ReviewManager? = null,
    private val onHandle: ((Unit) -> Unit)? = null,
    private val startColor: Int = Color.parseColor("#FFFFFF"),
    private val endColor: Int = Color.parseColor("#FFFFFF")
) : BottomSheetDialogFragment() {

    private val tag = "ConfirmRatePopup"
    private var dialog: PopupDialog? = null

    private lateinit var binding: RateBinding

    private fun onRateClick(view: View) {
        dismiss()
        requestReview()
    }

    /**
     * The review flow is launched only when the request succeeded. On failure, or with a null
     * activity, nothing else runs and onHandle is never called.
     */
    private fun onReviewInfoReady(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            activity?.apply {
                val flow = reviewManager?.launchReviewFlow(this, task.result)
                flow?.addOnCompleteListener { onFlowCompleted(it) }
            }
        }
    }

    /**
     * This is a complete listener, so onHandle runs whether the launched flow succeeded or failed.
     */
    private fun onFlowCompleted(task: Task<Void?>) {
        onHandle?.invoke(Unit)
    }

    private fun requestReview() {
        // The task from requestReviewFlow() feeds onReviewInfoReady, which passes its result to
        // launchReviewFlow() with the activity.
        reviewManager?.requestReviewFlow()
            ?.addOnCompleteListener { onReviewInfoReady(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because it must be in place before onCreateDialog builds
        // the dialog.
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
        // onCreateDialog has already set dialog by this point in the lifecycle. The throw only
        // covers a broken order, and setCancelable(false) keeps back presses and outside taps from
        // closing the popup.
        dialog?.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setDimAmount(0f)
            setCancelable(false)
        } ?: throw IllegalStateException("Dialog not yet created")

        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.ratePopup, container, false)
        binding = RateBinding.bind(view)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(startColor, endColor)
        )
        // The 28 dp radius scales with density, so at density 3.0 it becomes 84 px.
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
                // Cubic Bézier easing with control points (0.35, 0.12) and (0.02, 0.99) for the
                // background animation.
                interpolator = PathInterpolator(.35f, .12f, .02f, .99f)
            }.run { binding.background.startAnimation(this) }

        // The rate button is the only click listener set here, so it is the one control shown that
        // closes the popup.
        binding.rateButton.setOnClickListener(this::onRateClick)
    }
}
