/*
 * Posts the app's own alerts: a permission-lost warning that opens MainActivity with the
 * health-check extra, and a setup-done message. Each show method first returns if privacy has not
 * been accepted in RuleStore. It then makes sure its channel exists, builds the notification and
 * posts it under a fixed id, so a repeat post replaces the earlier one instead of adding a second.
 * Posting failures are swallowed, so callers never get an exception from these methods.
 */
package com.zalrivel.app.keepalive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.zalrivel.app.R
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.ui.MainActivity

/**
 * 短信提醒引擎自身产生的通知集中处理。
 *
 * 当前保留两类通知：配置完成与权限失效，二者各用一个通知渠道，
 * 重要性不同。
 */
object Notifier {

    private const val CHANNEL_WARN = "watchdog_warning"
    private const val CHANNEL_SETUP = "setup_done"
    /**
     * Fixed notification ids: posting again with the same id updates the notification already
     * shown, so two calls to showPermissionLostNotice in one watchdog run still leave a single
     * alert.
     */
    private const val NOTIF_PERMISSION_LOST = 3001
    private const val NOTIF_SETUP_DONE = 3002

    /**
     * Android fixes a channel's importance when the channel is first created, and later calls with
     * the same id do not change it. So each importance needs its own channel id.
     */
    private fun channel(context: Context, id: String, name: String, importance: Int) {
        // Without a NotificationManager the channel is not created, and the show methods also skip
        // posting because they return on the same null.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        try {
            val ch = NotificationChannel(id, name, importance)
            // 最高重要性的渠道开启免打扰穿透，确保即便手机处于 DND 状态也会被看到。
            if (importance == NotificationManager.IMPORTANCE_MAX) {
                ch.setBypassDnd(true)
            }
            nm.createNotificationChannel(ch)
        } catch (_: Throwable) {}
    }

    fun showPermissionLostNotice(context: Context) {
        val store = RuleStore.get(context)
        if (!store.is_privacy_accepted()) return
        channel(context, CHANNEL_WARN, "异常提醒", NotificationManager.IMPORTANCE_HIGH)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val openApp = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_SHOW_HEALTH, true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, and FLAG_IMMUTABLE is required when targeting Android 12 or newer.
        val pi = PendingIntent.getActivity(
            context, 0, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // BigTextStyle shows the longer list of causes when the user expands the notification, and
        // setPriority only takes effect below Android 8, where channel importance does not exist.
        val notification = NotificationCompat.Builder(context, CHANNEL_WARN)
            .setSmallIcon(R.drawable.ic_sms_guard)
            .setContentTitle("短信提醒可能已失效")
            .setContentText("检测到权限被系统重置，请打开应用检查设置，否则将收不到提醒")
            .setStyle(NotificationCompat.BigTextStyle().bigText("检测到以下情况之一：\n· 通知读取权限被关闭或重置\n· 电池优化白名单被撤销\n\n点击前往检查并重新开启，否则短信提醒将无法正常工作。"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try { nm.notify(NOTIF_PERMISSION_LOST, notification) } catch (_: Throwable) {}
    }

    /**
     * 配置完成通知
     */
    fun showSetupDone(context: Context) {
        val store = RuleStore.get(context)
        if (!store.is_privacy_accepted()) return
        channel(context, CHANNEL_SETUP, "配置完成", NotificationManager.IMPORTANCE_DEFAULT)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val notification = NotificationCompat.Builder(context, CHANNEL_SETUP)
            .setSmallIcon(R.drawable.ic_sms_guard)
            .setContentTitle("配置完成")
            .setContentText("短信关键词提醒已就绪，可在应用内发送测试短信验证效果")
            .setAutoCancel(true)
            .build()
        try { nm.notify(NOTIF_SETUP_DONE, notification) } catch (_: Throwable) {}
    }

    fun canPostNotification(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), and older
        // versions need no grant, so the check returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
