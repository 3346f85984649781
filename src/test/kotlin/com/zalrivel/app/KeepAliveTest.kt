/*
 * Checks the keep-alive pieces. The first is the foreground KeepAliveService, whose ongoing
 * notification shows listener state and the remaining alert count, and which asks for a listener
 * rebind each minute while it runs. The second is WatchdogWorker, scheduled as unique periodic
 * work; when notification access is lost it requests a KeepAliveService start and posts a
 * notification that opens MainActivity with EXTRA_SHOW_HEALTH set.
 */
package com.zalrivel.app

import android.app.Notification
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.KeepAliveService
import com.zalrivel.app.keepalive.WatchdogWorker
import com.zalrivel.app.listener.SmsNotificationListener
import com.zalrivel.app.ui.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(AndroidJUnit4::class)
class KeepAliveTest {
    private lateinit var store: RuleStore

    @Before
    fun setUp() {
        store = freshStore()
    }

    private fun notificationAccess(granted: Boolean) =
        notifications.setNotificationListenerAccessGranted(ComponentName(ctx, SmsNotificationListener::class.java), granted)

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun keepAliveShowsStatusAndAsksForReconnectEveryMinute() {
        notificationAccess(true)
        KeepAliveService.start(ctx)
        val service = Robolectric.buildService(KeepAliveService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(KeepAliveService.is_running())
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Access is granted but no listener has connected in this test, and the remaining count is
        // still the fresh 10.
        assertEquals("通知监听未连接 · 剩余提醒 10 次", shown.text())

        val looper = shadowOf(Looper.getMainLooper())
        // Each minute of main-looper time yields one rebind request: 1 after the first, 2 after
        // the second.
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount())

        // A dispatch whose lambda reports success uses one alert, taking 10 to 9; refreshStatus
        // then rewrites notification 1001 in place.
        store.tryDispatchAlert { true }
        KeepAliveService.refreshStatus()
        assertEquals("通知监听未连接 · 剩余提醒 9 次", notifications.getNotification(1001).text())

        KeepAliveService.stop(ctx)
        assertEquals(KeepAliveService::class.java.name, shadowOf(ctx).nextStoppedService.component?.className)
        // Robolectric does not destroy the service on stop, so destroy is called here; after it no
        // further minute adds a rebind request, and the count stays at 2.
        service.destroy()
        assertFalse(KeepAliveService.is_running())
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals(2, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun watchdogIsOneUniquePeriodicWork() {
        val work = WorkManager.getInstance(ctx)
        KeepAliveService.scheduleWatchdog(ctx)
        val first = work.getWorkInfosForUniqueWork("zalrivel_watchdog").get().single()
        KeepAliveService.scheduleWatchdog(ctx)

        // Scheduling again keeps the first work item, so its id is the only one listed.
        assertEquals(listOf(first.id), work.getWorkInfosForUniqueWork("zalrivel_watchdog").get().map { it.id })
        assertTrue(WatchdogWorker::class.java.name in first.tags)
        // 15 minutes is also the shortest repeat interval WorkManager allows for periodic work.
        assertEquals(Duration.ofMinutes(15).toMillis(), first.periodicityInfo?.repeatIntervalMillis)
    }

    @Test
    fun watchdogRestartsKeepAliveAndWarnsWhenAccessIsLost() {
        // Battery optimisation is ignored in both runs, so only notification access differs
        // between them.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        fun runWatchdog() = runBlocking { TestListenableWorkerBuilder<WatchdogWorker>(ctx).build().doWork() }

        notificationAccess(true)
        assertEquals(ListenableWorker.Result.success(), runWatchdog())
        assertNull(notifications.getNotification(3001))
        notificationAccess(false)
        assertEquals(ListenableWorker.Result.success(), runWatchdog())

        // nextStartedService reads the oldest queued start, so this only shows that some watchdog
        // run requested a KeepAliveService start.
        assertEquals(KeepAliveService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
        val open = shadowOf(notifications.getNotification(3001).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_SHOW_HEALTH, false))
    }
}
