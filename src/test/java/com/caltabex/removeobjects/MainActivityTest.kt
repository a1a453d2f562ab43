package com.caltabex.removeobjects

import com.caltabex.feedbackpopup.FeedbackDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun mainActivityStartsAndEachChannelAnswers() {
        val host = Host()
        // A call without its arguments answers at once and needs no model; a channel without a
        // handler would answer NotImplemented.
        val calls = listOf(
            "expand_image_processor" to "encodeImage", "image_scale_stretch_processor" to "encodeToPng",
            "inpaint" to "inpaint", "inpaint_torch_script" to "inpaint", "mean_calculator" to "getPathBound",
            "mask_processor" to "generateMaskDataEraser",
        )
        for ((channel, method) in calls) {
            val answer = host.call(channel, method, hashMapOf<String, Any?>())
            assertTrue("$channel: $answer", answer is Answer.Error && answer.code == "404")
        }
        assertEquals(Answer.Success(null), host.call("shared_preferences", "getString", hashMapOf<String, Any?>()))
        // popup_review_channel answers once its call has shown the feedback sheet.
        assertEquals(Answer.Success(null), host.call("popup_review_channel", "showPopupReview", null))
        assertNotNull(host.activity.supportFragmentManager.findFragmentByTag(FeedbackDialog::class.simpleName))
    }
}
