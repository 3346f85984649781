/*
 * Launches MainActivity on a fresh install without consent and drives the consent screen's three
 * outcomes. Accepting with statistics ticked stores policy version 3, turns statistics on, starts
 * KeepAliveService, enqueues the zalrivel_watchdog work and requests POST_NOTIFICATIONS. Accepting
 * without the tick leaves statistics off. Declining finishes the activity without storing consent.
 * Host must run before the activity rule, and the rule orders ensure this.
 */
package com.zalrivel.app.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalrivel.app.keepalive.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConsentScreenTest {
    @get:Rule(order = 0) val host = Host(consent = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun acceptWithStatisticsStartsGuardAndAsksForNotifications() {
        // onNode requires exactly one match, so the statistics toggle is the screen's only
        // toggleable node.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("同意并继续").performClick()

        // The main screen's label shows that accepting moved past the consent screen.
        compose.onNodeWithText("短信报警").assertIsDisplayed()
        // Reads the raw preference to check the stored policy version number.
        assertEquals(3, host.app.getSharedPreferences("sms_guard_prefs", 0).getInt("privacy_policy_version", 0))
        assertTrue(host.store.is_analytics_enabled())
        assertTrue(KeepAliveService::class.java.name in host.startedServices())
        val watchdog = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("zalrivel_watchdog").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), watchdog.map { it.state })
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun acceptWithoutTickLeavesStatisticsOff() {
        compose.onNodeWithText("同意并继续").performClick()
        compose.onNodeWithText("短信报警").assertIsDisplayed()
        assertTrue(host.store.is_privacy_accepted())
        assertFalse(host.store.is_analytics_enabled())
    }

    @Test
    fun declineFinishes() {
        compose.onNodeWithText("不同意并退出").performClick()
        assertTrue(compose.activity.isFinishing)
        // Declining stores nothing, so the screen will show again on the next launch.
        assertFalse(host.store.is_privacy_accepted())
    }
}
