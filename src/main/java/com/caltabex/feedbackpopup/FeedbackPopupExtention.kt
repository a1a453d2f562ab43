package com.caltabex.feedbackpopup

import android.app.Activity
import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager
import z3.d_2

@Keep
fun showPopupFeedback(
    fragmentManager: FragmentManager, mail: String, subject: String,
    activity: Activity,
    startColor: Int, endColor: Int,
    onHandle: ((Unit) -> Unit)?
) = FeedbackBottomSheet(
    mail, subject,
    d_2.a(activity.applicationContext),
    startColor, endColor,
    onHandle
)
.show(fragmentManager, FeedbackBottomSheet::class.simpleName)
