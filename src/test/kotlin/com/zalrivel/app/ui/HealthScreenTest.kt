/*
 * Drives MainActivity's health tab with two stored records and the default presets, and a second
 * class opens MainActivity from an alert intent. Host seeds the records before the activity rule
 * starts the activity. The tall h2000dp screen lays out more of the tab, and scrollTo reaches the
 * rest. The tests cover the guard switch stopping and restarting services and the watchdog, the
 * SMS permission round trip, the notification-access dialog, each HealthChecker item's button, and
 * the diagnostics line that follows notification_status.
 */
package com.zalrivel.app.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECEIVE_SMS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.keepalive.HealthChecker
import com.zalrivel.app.keepalive.KeepAliveService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class HealthScreenTest {
    @get:Rule(order = 0) val host = Host { app ->
        repeat(2) { com.zalrivel.app.data.RuleStore.get(app).addRecord(AlertRecord(it + 1L, "95588", "b$it", AlertLevel.NORMAL, null, null)) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val watchdog get() = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("zalrivel_watchdog").get()

    @Test
    fun headlineSummaryAndGuardSwitch() {
        compose.onNodeWithText("需要通知授权").assertIsDisplayed()
        compose.onNodeWithText("3").assertIsDisplayed() // enabled presets
        compose.onNodeWithText("2").assertIsDisplayed() // kept records

        host.startedServices()
        compose.onNodeWithContentDescription("启用守护").performClick()
        compose.onNodeWithText("守护已暂停").assertIsDisplayed()
        assertFalse(host.store.masterEnabled)
        val stopped = host.stoppedServices()
        // Switching the guard off stops both the keep-alive and the alert service. The list is
        // printed if the check fails.
        assertTrue(stopped.toString(), KeepAliveService::class.java.name in stopped && AlertService::class.java.name in stopped)

        // Cancels the watchdog and waits, so the ENQUEUED check after switching back on proves the
        // switch scheduled it again.
        WorkManager.getInstance(host.app).cancelUniqueWork("zalrivel_watchdog").result.get()
        compose.onNodeWithContentDescription("启用守护").performClick()
        compose.onNodeWithText("需要通知授权").assertIsDisplayed()
        assertTrue(KeepAliveService::class.java.name in host.startedServices())
        assertTrue(watchdog.any { it.state == WorkInfo.State.ENQUEUED })

        compose.onNodeWithText("查看模板").performClick()
        compose.onNodeWithText("进阶防护").assertIsDisplayed()
    }

    /**
     * Robolectric answers no permission prompts. The test sets the grant on the shadow itself and
     * then delivers the result to the activity with the request's own code.
     */
    private fun answerSmsRequest(granted: Boolean) {
        compose.onNodeWithText("开启短信权限").performClick()
        compose.onNodeWithText("开启").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(RECEIVE_SMS), request.requestedPermissions.toList())
        if (granted) shadowOf(host.app).grantPermissions(RECEIVE_SMS) else shadowOf(host.app).denyPermissions(RECEIVE_SMS)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        }
        compose.waitForIdle()
    }

    @Test
    fun directSmsGranted() {
        answerSmsRequest(granted = true)
        assertTrue(host.store.is_direct_sms_enabled())
        compose.onNodeWithText("开启短信权限").assertDoesNotExist()
    }

    @Test
    fun directSmsRefused() {
        answerSmsRequest(granted = false)
        assertFalse(host.store.is_direct_sms_enabled())
        compose.onNodeWithText("开启短信权限").assertIsDisplayed()
        // A refusal keeps the button, turns direct SMS off and tells the user that notification
        // listening stays in use.
        assertEquals("未获得新短信接收权限，继续使用通知监听", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationAccessDialogOpensBothSettings() {
        compose.scrollTo("通知使用权未开启")
        compose.onAllNodesWithText("去开启")[0].performClick()
        compose.onNodeWithText("打开应用信息").performClick()
        // The dialog's first choice opens the restricted-settings page, compared with
        // HealthChecker's own intent through summary.
        assertEquals(HealthChecker.restrictedSettingsIntent(host.app).summary(), shadowOf(compose.activity).nextStartedActivity.summary())
        compose.onAllNodesWithText("去开启")[0].performClick()
        compose.onNodeWithText("去开启通知使用权").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }

    /** The clickable nodes on [item]'s row: those level with its title and desc. */
    private fun rowButtons(item: HealthChecker.Item): SemanticsNodeInteractionCollection {
        // Scrolls first so the row is laid out and its bounds are real.
        compose.scrollTo(item.desc)
        val top = compose.onNodeWithText(item.title).fetchSemanticsNode().boundsInRoot.top
        val bottom = compose.onNodeWithText(item.desc).fetchSemanticsNode().boundsInRoot.bottom
        // A clickable node belongs to the row when its vertical centre lies between the title's
        // top and the description's bottom. Example: with the title top at 100 and the description
        // bottom at 160, a button centred at 130 counts and one at 170 does not.
        return compose.onAllNodes(hasClickAction() and SemanticsMatcher(item.title) { it.boundsInRoot.center.y in top..bottom })
    }

    @Test
    fun checkItemsAndDiagnostics() {
        val items = HealthChecker.check(host.app)
        compose.scrollTo("检查项（${items.size}）")
        items.forEach { item ->
            val buttons = rowButtons(item)
            // Rows with no actionLabel must have no button. Others must have exactly one, carrying
            // that label.
            if (item.actionLabel == null) buttons.assertCountEquals(0) else buttons.assertCountEquals(1)[0].assertTextEquals(item.actionLabel!!)
        }
        // Clicks the named row's button and returns the summary of the activity it launched.
        val started = { title: String -> rowButtons(items.first { it.title == title })[0].performClick(); shadowOf(compose.activity).nextStartedActivity.summary() }
        assertEquals("${Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS} null", started("通知读取权限"))
        assertEquals("${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:${host.app.packageName}", started("电池优化白名单"))
        // The notification item requests the runtime permission, which shows up as the
        // permission-request action, instead of opening settings.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS null", started("发送通知权限"))
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        compose.scrollTo("最近一次处理诊断")
        compose.onNodeWithText("尚未收到短信应用通知").assertExists()
        // Setting the status while the screen is open must update the diagnostics line without a
        // relaunch.
        compose.runOnIdle { host.store.recordNotificationStatus("duplicate") }
        compose.onNodeWithText("重复消息，已去重").assertExists()
        // Formats the status time with the same pattern and locale the screen uses, so the texts
        // compare equal.
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(host.store.notification_time_ms))
        compose.onNodeWithText(time).assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class HealthMessageCardTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun openedFromAlertShowsSenderAndBody() {
        // The intent built from a sender and a body opens the health tab's message card. use
        // closes the scenario after the checks.
        ActivityScenario.launch<MainActivity>(MainActivity.createIntent(host.app, "95588", "您的卡片存在疑似盗刷")).use {
            compose.onNodeWithText("95588").assertIsDisplayed()
            compose.onNodeWithText("您的卡片存在疑似盗刷").assertIsDisplayed()
        }
    }
}
