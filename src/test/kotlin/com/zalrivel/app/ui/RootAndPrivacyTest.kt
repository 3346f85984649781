/*
 * Tests the top bar, tab navigation, the privacy switch and withdrawal of consent against the
 * running MainActivity. The top-bar test checks the listener status mark by the pixels actually
 * drawn, which is why native graphics mode is on. The privacy tests check side effects outside the
 * UI: store flags, the clipboard, WorkManager's unique work, stopped services and posted
 * notifications.
 */
package com.zalrivel.app.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.view.drawToBitmap
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.keepalive.KeepAliveService
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RootAndPrivacyTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** The status mark carries [label] and is drawn in [color]. */
    private fun assertMark(label: String, color: Color) {
        // Gets the mark's window bounds through its content description, then takes a bitmap of
        // the whole window so that pixels can be read at those coordinates.
        val b = compose.onNodeWithContentDescription(label).fetchSemanticsNode().boundsInWindow
        val shot = compose.activity.window.decorView.drawToBitmap()
        val hit = (b.left.toInt() until b.right.toInt()).any { x ->
            (b.top.toInt() until b.bottom.toInt()).any { y ->
                val p = Color(shot.getPixel(x, y))
                // Channels are in 0..1 and the check passes if any single pixel in the bounds is
                // close enough: a pixel off by 0.02 on each channel sums to 0.06 and does not
                // count, because the test is strictly below.
                abs(p.red - color.red) + abs(p.green - color.green) + abs(p.blue - color.blue) < 0.06f
            }
        }
        assertTrue("$label not drawn in $color", hit)
    }

    @Test
    fun topBarStatusTabsAndBack() {
        compose.onNodeWithText("短信报警").assertIsDisplayed()
        assertMark("监听未连接", Color(0xFFB84B3F))
        // The status changes only once listener access is granted and the pipeline is told the
        // listener connected.
        host.grantNotificationAccess()
        compose.runOnIdle { SmsPipeline.onListenerStateChanged(true) }
        assertMark("监听已连接", Color(0xFF176B55))
        // Tapping the guard control pauses it, and the mark turns grey.
        compose.onNodeWithContentDescription("启用守护").performClick()
        assertMark("守护已暂停", Color(0xFF9AA0A6))

        compose.onNodeWithText("模板").performClick()
        compose.onNodeWithText("进阶防护").assertIsDisplayed()
        compose.onNodeWithText("记录").performClick()
        compose.onNodeWithText("提醒记录").assertIsDisplayed()
        // A back press from the records tab returns to the home content rather than closing the
        // activity.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("启用守护").assertIsDisplayed()
    }

    @Test
    fun privacyStatisticsSwitchAndCopyId() {
        compose.onNodeWithText("隐私").performClick()
        // The first tap on the only toggleable node turns statistics on, since the reset store
        // starts with it off.
        compose.onNode(isToggleable()).performClick()
        assertTrue(host.store.is_analytics_enabled())
        val id = AppAnalytics.installId(host.app)
        assertTrue(id.isNotBlank())
        compose.onNodeWithText("复制统计编号").performClick()
        val clip = host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copy button puts exactly the install id on the clipboard as its first item.
        assertEquals(id, clip.getItemAt(0).text.toString())

        compose.onNode(isToggleable()).performClick()
        assertFalse(host.store.is_analytics_enabled())
        assertEquals(emptyList<Any>(), AppAnalytics.pending(host.app))
        // The isNotEmpty check keeps the test from passing vacuously: all() on an empty list is
        // true, so the upload work must have been queued and then cancelled.
        val uploads = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("zalrivel_analytics").get()
        assertTrue(uploads.isNotEmpty() && uploads.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun withdrawConsentAfterConfirming() {
        val nm = host.app.getSystemService(NotificationManager::class.java)!!
        // A notification is posted first so the final count of zero shows that withdrawal
        // cancelled it.
        nm.notify(7, Notification.Builder(host.app, "x").setSmallIcon(android.R.drawable.stat_notify_chat).build())
        // Drains the service starts recorded so far.
        host.startedServices()
        compose.onNodeWithText("隐私").performClick()
        compose.onNodeWithText("撤回同意并退出").performClick()
        compose.onNodeWithText("确认撤回").performClick()

        // Withdrawal returns to the consent screen and clears the accepted flag.
        compose.onNodeWithText("同意并继续").assertIsDisplayed()
        assertFalse(host.store.is_privacy_accepted())
        val stopped = host.stoppedServices()
        assertTrue(stopped.toString(), KeepAliveService::class.java.name in stopped && AlertService::class.java.name in stopped)
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}
