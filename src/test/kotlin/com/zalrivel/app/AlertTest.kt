/*
 * Drives the alert path under Robolectric: messages enter through SmsPipeline.handle or
 * AlertService's start methods, and each test then reads back the started service, its
 * notification, the vibrator, the created media players and the RuleStore counters. Urgent alerts
 * must ring and vibrate until the notification action or the urgentMaxSeconds timer ends them. A
 * normal alert takes its vibration from its rule, and a failed post must leave the quota and the
 * records untouched.
 */
package com.zalrivel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.VibratorManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class AlertTest {
    private val sender = "13800138000"
    private val urgentBody = "您的车辆违停请立即驶离，谢谢"
    private lateinit var store: RuleStore
    private val players = mutableListOf<MediaPlayer>()
    /**
     * A getter, so each read fetches the shadow of the current default vibrator rather than one
     * captured before the service ran.
     */
    private val vibrator get() = shadowOf(ctx.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    @Before
    fun setUp() {
        store = freshStore()
        // Robolectric's shadow player needs media info registered for a data source before it can
        // prepare it; this gives the default alarm URI a 60 000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
        // Collects every player created during a test; the tests call single() on it, which also
        // fails if the service created more than one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /** Android starts the service that startForegroundService asked for. */
    private fun startRequestedService() =
        Robolectric.buildService(AlertService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)

    /**
     * Reads the Intent saved in the content PendingIntent and returns the target class name with
     * the sender and body extras, so one Triple comparison checks where tapping the notification
     * leads.
     */
    private fun Notification.opens() = shadowOf(contentIntent).savedIntent.let {
        Triple(it.component?.className, it.getStringExtra(MainActivity.EXTRA_SENDER), it.getStringExtra(MainActivity.EXTRA_BODY))
    }

    @Test
    fun urgentAlertRingsAndVibratesUntilStopped() {
        store.set_analytics_enabled(true)
        SmsPipeline.handle(ctx, "notification", sender, urgentBody)
        val service = startRequestedService()

        val shown = shadowOf(service.get()).lastForegroundNotification
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Triple(MainActivity::class.java.name, sender, urgentBody), shown.opens())
        assertTrue(vibrator.isVibrating)
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals("urgent_started", store.notification_status)
        assertTrue(AppAnalytics.pending(ctx).any { it.getString("event_type") == "alert_urgent" })
        // The count starts at 10 in a fresh store, as the failed-dispatch test shows, so 9 means
        // this alert used exactly one.
        assertEquals(9, store.alert_remaining_cnt)
        val record = store.getRecords().single()
        assertEquals(listOf(AlertLevel.URGENT, "请立即驶离", "违停立即驶离"), listOf(record.level, record.matchedKeyword, record.ruleName))

        // Sends the single notification action's Intent back to the same service as start 2; this
        // is the stop path, after which the player reaches END and the service leaves the
        // foreground and stops itself.
        service.withIntent(shadowOf(shown.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(shadowOf(service.get()).isForegroundStopped && shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun urgentAlertEndsAfterMaxSeconds() {
        store.urgentMaxSeconds = 30
        assertTrue(AlertService.startUrgent(ctx, sender, urgentBody, "请立即驶离", "reason"))
        val service = startRequestedService()

        // 29 s of main-looper time is one short of the 30 s limit, so the alert must still be
        // active; the next second crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(vibrator.isVibrating && players.single().isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    private fun addParcelRule(vibrate: Boolean) =
        store.saveRules(listOf(KeywordRule("parcel", "快递", AlertLevel.NORMAL, listOf("快递"), vibrateOnNormal = vibrate)))

    @Test
    fun normalAlertNotifiesAndVibratesPerRule() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        addParcelRule(vibrate = false)
        SmsPipeline.handle(ctx, "notification", "95338", "您的快递已到驿站")

        val quiet = notifications.allNotifications.single()
        assertEquals(Triple(MainActivity::class.java.name, "95338", "您的快递已到驿站"), quiet.opens())
        assertFalse(nm.getNotificationChannel(quiet.channelId).shouldVibrate())
        assertEquals("normal_requested", store.notification_status)
        assertEquals(9, store.alert_remaining_cnt)

        addParcelRule(vibrate = true)
        SmsPipeline.handle(ctx, "notification", "95338", "您的快递已签收")
        // The vibrating alert lands on a channel other than the quiet one, so the two vibration
        // settings live on separate channels.
        val loud = notifications.allNotifications.single { it.channelId != quiet.channelId }
        assertTrue(nm.getNotificationChannel(loud.channelId).shouldVibrate())
        assertEquals(listOf(AlertLevel.NORMAL, AlertLevel.NORMAL), store.getRecords().map { it.level })
    }

    @Test
    fun normalAlertThatCannotBePostedMarksNothing() {
        addParcelRule(vibrate = true)
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SmsPipeline.handle(ctx, "notification", "95338", "您的快递已到驿站")

        assertEquals("dispatch_failed", store.notification_status)
        // A failed post leaves the quota at 10 and stores no record.
        assertEquals(10, store.alert_remaining_cnt)
        assertTrue(store.getRecords().isEmpty())
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(false)
        assertFalse(AlertService.startNormal(ctx, "95338", "您的快递已到驿站", "快递", true))

        notifications.setNotificationsEnabled(true)
        SmsPipeline.handle(ctx, "notification", "95338", "您的快递已到驿站")
        assertEquals("normal_requested", store.notification_status)
        // Only this last handle call posted anything; the two failed attempts above left no
        // notification behind.
        assertEquals(1, notifications.size())
    }
}
