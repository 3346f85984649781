/*
 * Checks sharing from the health tab end to end. The button opens a system chooser around a
 * plain-text ACTION_SEND, and the chooser's result IntentSender belongs to a broadcast to
 * ShareChosenReceiver. Sending a chosen component through that IntentSender grants one extra alert
 * and queues a share_reward event. consentGiven runs before the compose rule launches
 * MainActivity, so the store is reset with consent and statistics are on when the activity starts.
 * The second test spends the day's rewards through beginShare and rewardShare and expects the
 * button to do nothing.
 */
package com.zalrivel.app.share

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.freshStore
import com.zalrivel.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The health tab's 分享 button, the system chooser's callback and the daily limit. */
@RunWith(AndroidJUnit4::class)
class ShareRewardsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val consentGiven = object : ExternalResource() {
        override fun before() {
            freshStore()
            AppAnalytics.setEnabled(app, true)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The button may lie below the fold, so the first scrollable node is scrolled to it before the
     * click.
     */
    private fun pressShare() {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("分享"))
        compose.onNodeWithText("分享").performClick()
        compose.waitForIdle()
    }

    @Test
    fun shareButtonOpensChooserAndTheCallbackAddsOneAlert() {
        pressShare()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        // The shared text must carry a link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(".example/"))

        // The system reports the chosen target through the chooser's IntentSender.
        val callback = PendingIntent.getBroadcast(
            app, 0, Intent(app, ShareChosenReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )!!
        @Suppress("DEPRECATION")
        assertEquals(callback.intentSender, chooser.getParcelableExtra<IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"))
        // Acts as the system reporting the chosen app. The receiver runs only once the main looper
        // is idled.
        callback.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "Share")))
        shadowOf(Looper.getMainLooper()).idle()

        val store = RuleStore.get(app)
        // Quota goes from 10 to 11, and the day's share rewards go from 3 to 2.
        assertEquals(11 to 2, store.alert_remaining_cnt to store.share_reward_remaining_cnt)
        assertTrue(AppAnalytics.pending(app).any { it.getString("event_type") == "share_reward" })
        compose.onNodeWithText("分享可获得额外提醒次数，剩余 2 次").assertExists()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("剩余提醒次数：11"))
    }

    @Test
    fun fourthShareOfTheDayOpensNothing() {
        val store = RuleStore.get(app)
        // beginShare returns a non-null token while rewards remain. Three rewards raise the quota
        // from 10 to 13 and use up the day.
        repeat(3) { assertTrue(store.rewardShare(store.beginShare()!!)) }

        pressShare()
        // With no rewards left, no chooser opens, a toast explains why, and the quota stays at 13.
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        assertEquals("今日分享奖励已用完，明天再来", ShadowToast.getTextOfLatestToast())
        assertEquals(13, store.alert_remaining_cnt)
    }
}
