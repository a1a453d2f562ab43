/*
 * Robolectric tests of the feedback sheet and the rate dialog, driven through real fragment
 * managers. Each test shows a dialog, runs the main looper so posted fragment work completes, and
 * clicks a button by id. It then checks three things: the started intent, how many times onHandle
 * ran, and whether the tagged fragment is gone. The first test reaches the sheet through the Host
 * channel call; the others call showPopupFeedback and RatePopupDialog directly.
 */
package com.caltabex.feedbackpopup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.caltabex.removeobjects.Answer
import com.caltabex.removeobjects.Host
import com.caltabex.removeobjects.R
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PopupTest {
    /**
     * Fragment transactions, dialog shows and dismissals are posted to the main looper, so every
     * show or click is followed by this before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun activity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Returns null once no fragment carries the tag, which is how the tests prove a sheet was
     * removed.
     */
    private fun sheet(activity: FragmentActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun click(sheet: DialogFragment, id: Int) {
        // Throws if the id is not in the sheet's view, so a changed layout id fails here rather
        // than at a later assert.
        sheet.requireView().requireViewById<Button>(id).performClick()
        idle()
    }

    @Test
    fun showPopupReviewShowsTheSheetWithTheDeviceIdAndBackDoesNotCloseIt() {
        val host = Host()
        // The ANDROID_ID is stored before the call so the subject checked below can carry
        // "(dev42)".
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "dev42")
        assertEquals(Answer.Success(null), host.call("popup_review_channel", "showPopupReview", null))
        val sheet = sheet(host.activity, "FeedbackDialog")!!
        val dialog = sheet.requireDialog()
        assertTrue(dialog.isShowing)
        assertSame(host.activity, dialog.ownerActivity)
        // The sheet must still be showing after a back press.
        @Suppress("DEPRECATION") dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
        click(sheet, R.id.send_button)
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals("Feedback for Remove Objects (dev42)", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun sendStartsTheEncodedMailtoIntentAndDismissCloses_eachCallingOnHandleOnce() {
        val activity = activity()
        var handled = 0
        showPopupFeedback(activity.supportFragmentManager, "me@mail.example", "Hi & bye?", activity, 0, 0) { handled++ }
        idle()
        click(sheet(activity, "FeedbackDialog")!!, R.id.send_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The subject is percent-encoded: space becomes %20, & becomes %26 and ? becomes %3F, and
        // the body is empty.
        assertEquals("mailto:me@mail.example?subject=Hi%20%26%20bye%3F&body=", intent.dataString)
        assertEquals("Hi & bye?" to "", intent.getStringExtra(Intent.EXTRA_SUBJECT) to intent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(1, handled)
        assertNull(sheet(activity, "FeedbackDialog"))

        showPopupFeedback(activity.supportFragmentManager, "me@mail.example", "Hi", activity, 0, 0) { handled++ }
        idle()
        // The dialog is taken before the click because afterwards sheet() returns null.
        val dialog = sheet(activity, "FeedbackDialog")!!.requireDialog()
        click(sheet(activity, "FeedbackDialog")!!, R.id.dismiss_button)
        assertEquals(2, handled)
        assertFalse(dialog.isShowing)
        assertNull(sheet(activity, "FeedbackDialog"))
        // Dismiss starts no activity; the Send intent was already taken at the earlier
        // nextStartedActivity.
        assertNull(shadowOf(activity).nextStartedActivity)

        // With no app for mailto links, Send still closes the sheet and calls onHandle.
        shadowOf(activity.application).checkActivities(true)
        showPopupFeedback(activity.supportFragmentManager, "me@mail.example", "Hi", activity, 0, 0) { handled++ }
        idle()
        click(sheet(activity, "FeedbackDialog")!!, R.id.send_button)
        // handled was 2 before this run, so 3 means Send called onHandle exactly once even though
        // nothing resolved the intent.
        assertEquals(3, handled)
        assertNull(sheet(activity, "FeedbackDialog"))
    }

    /**
     * Each run gets a new activity. It returns the onHandle count and asserts the sheet closed
     * whatever the review outcome.
     */
    private fun rate(reviewManager: ReviewManager): Int {
        val activity = activity()
        var handled = 0
        RatePopupDialog(activity, reviewManager, { handled++ }).show(activity.supportFragmentManager, "rate")
        idle()
        click(sheet(activity, "rate")!!, R.id.rate_button)
        assertNull(sheet(activity, "rate"))
        return handled
    }

    @Test
    fun rateCallsOnHandleOnceAfterTheReviewFlowAndNeverWhenTheRequestFails() {
        assertEquals(1, rate(FakeReviewManager(activity())))
        // Only the request fails here; launch would succeed, so 0 shows that onHandle depends on
        // the request succeeding.
        assertEquals(0, rate(object : ReviewManager {
            override fun requestReviewFlow() = Tasks.forException<ReviewInfo>(IllegalStateException("no review"))
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) = Tasks.forResult<Void>(null)
        }))
    }
}
