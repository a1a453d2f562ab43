/*
 * Builds a FeedbackDialog from the arguments and shows it through the given FragmentManager,
 * tagged with the class's simple name.
 */
package com.caltabex.feedbackpopup

import android.app.Activity
import androidx.annotation.Keep
import androidx.fragment.app.FragmentManager

@Keep
fun showPopupFeedback(
    fragmentManager: FragmentManager, mail: String, subject: String,
    activity: Activity,
    startColor: Int, endColor: Int,
    onHandle: ((Unit) -> Unit)?
) = FeedbackDialog(
    mail, subject,
    onHandle,
    startColor, endColor
)
.show(fragmentManager, FeedbackDialog::class.simpleName)
