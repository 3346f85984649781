/*
 * Runs as a WorkManager job that restarts KeepAliveService when it is not listed as running and
 * asks ListenerRecovery to rebind the notification listener. It posts the permission-lost notice
 * when notification access or the battery-optimization exemption is missing. Nothing is checked
 * while privacy is unaccepted or the master switch is off.
 */
package com.zalrivel.app.keepalive

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.listener.ListenerRecovery

/**
 * 前台服务的看门狗兜底。
 *
 * 检测项包括：KeepAliveService 是否存活、通知读取权限是否被收回、电池优化
 * 白名单是否被撤销。发现权限失效会通知提醒用户。
 */
class WatchdogWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        return try {
            val store = RuleStore.get(context)
            if (!store.is_privacy_accepted() || !store.masterEnabled) {
                Log.i(TAG, "总开关关闭，跳过检查")
                return Result.success()
            }

            SmsPipeline.init(context)

            var keepAliveAlive = false
            try {
                val am = context.getSystemService(ActivityManager::class.java)
                // Since Android 8, getRunningServices returns only the caller's own services,
                // which still covers KeepAliveService. If the call throws, the flag stays false
                // and the service is started again.
                @Suppress("DEPRECATION")
                keepAliveAlive = am?.getRunningServices(Int.MAX_VALUE)
                    ?.any { it.service.className == KeepAliveService::class.java.name } == true
            } catch (_: Throwable) {}

            if (!keepAliveAlive) {
                Log.i(TAG, "保活服务未运行，重新拉起")
                KeepAliveService.start(context)
            }

            ListenerRecovery.requestReconnect(context)

            if (!HealthChecker.hasNotificationAccess(context)) {
                Log.w(TAG, "通知读取权限已失效，提醒用户")
                Notifier.showPermissionLostNotice(context)
            }

            if (!isBatteryOptimizationIgnored(context)) {
                Log.w(TAG, "电池优化白名单已被撤销，提醒用户")
                Notifier.showPermissionLostNotice(context)
            }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "看门狗执行异常", e)
            // Only exceptions thrown outside the inner try, such as from RuleStore or
            // SmsPipeline.init, reach this point, and retry lets WorkManager run the work again
            // after its backoff.
            Result.retry()
        }
    }

    private fun isBatteryOptimizationIgnored(context: Context): Boolean {
        // If PowerManager is unavailable the exemption is assumed to be present, so no warning is
        // posted.
        val pm = context.getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    companion object {
        private const val TAG = "WatchdogWorker"
    }
}
