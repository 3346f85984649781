/*
 * Asks the system to rebind SmsNotificationListener at most once per 30 seconds. It does so only
 * when privacy is accepted, the master switch is on, notification access is granted and
 * SmsPipeline reports the listener as disconnected. @Synchronized makes concurrent callers take
 * turns.
 */
package com.zalrivel.app.listener

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.util.Log

import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.HealthChecker

/**
 * 通知监听重连协调器。
 *
 * 多处调用可能在很短的时间内同时到达这里，我们用
 * 单点 + 最小间隔去重避免重复触发。
 */
object ListenerRecovery {

    private const val MIN_INTERVAL_MS = 30_000L
    /**
     * Starting at minus the interval lets the first call pass: at now = 5000 the gap is 35000,
     * which is outside 0 until 30000.
     */
    private var lastRequestAt: Long = -MIN_INTERVAL_MS

    /**
     * 请求系统将监听器重新绑定。
     */
    @Synchronized
    fun requestReconnect(context: Context): Boolean {
        if (!RuleStore.get(context).is_privacy_accepted()) return false
        if (!RuleStore.get(context).masterEnabled) return false
        if (!HealthChecker.hasNotificationAccess(context)) return false
        if (SmsPipeline.listenerConnected) return false

        val now = SystemClock.elapsedRealtime()
        if (now - lastRequestAt in 0 until MIN_INTERVAL_MS) return false

        return try {
            NotificationListenerService.requestRebind(
                ComponentName(context, SmsNotificationListener::class.java),
            )
            // This is set only after requestRebind succeeds, so a failed attempt does not block
            // the next one. For example, a success at 100000 blocks further calls until 130000.
            lastRequestAt = now
            Log.i("ListenerRecovery", "已请求系统重新绑定，等待连接回调")
            true
        } catch (e: Throwable) {
            Log.w("ListenerRecovery", "请求重连失败", e)
            false
        }
    }
}
