package com.zalrivel.app.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.zalrivel.app.R
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.listener.ListenerRecovery
import com.zalrivel.app.ui.MainActivity
import java.util.concurrent.TimeUnit

/**
 * 常驻前台保活服务。
 *
 * 在通知栏展示守护状态，并每分钟检查一次通知监听连接，断开时请求系统重新绑定。
 */
class KeepAliveService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            ListenerRecovery.requestReconnect(this@KeepAliveService)
            refreshStatus()
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        SmsPipeline.init(this)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "守护状态", NotificationManager.IMPORTANCE_LOW)
        )
        try {
            ServiceCompat.startForeground(
                this, NOTIF_STATUS, buildStatus(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            )
        } catch (e: Exception) {
            Log.e(TAG, "前台服务启动失败", e)
            stopSelf()
            return
        }
        running = this
        handler.postDelayed(check, CHECK_INTERVAL_MS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(check)
        running = null
        super.onDestroy()
    }

    private fun buildStatus(): Notification {
        val listener = if (HealthChecker.isListenerConnected(this)) "通知监听已连接" else "通知监听未连接"
        val open = PendingIntent.getActivity(
            this, REQUEST_OPEN,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MainActivity.EXTRA_SHOW_HEALTH, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_sms_guard)
            .setContentTitle("短信守护运行中")
            .setContentText("$listener · 剩余提醒 ${RuleStore.get(this).alert_remaining_cnt} 次")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        private const val TAG = "KeepAliveService"
        private const val CHANNEL_STATUS = "keepalive_status"
        private const val NOTIF_STATUS = 1001
        private const val REQUEST_OPEN = 1001
        private const val CHECK_INTERVAL_MS = 60_000L

        /** 正在运行的服务实例；onCreate 成功进入前台后设置，onDestroy 清除。 */
        @Volatile
        private var running: KeepAliveService? = null

        fun is_running(): Boolean = running != null

        /** 已同意隐私政策且守护开启时启动服务。 */
        fun start(context: Context) {
            val store = RuleStore.get(context)
            if (!store.is_privacy_accepted() || !store.masterEnabled) return
            try {
                ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
            } catch (e: Exception) {
                // 例如 Android 12+ 后台启动前台服务受限；看门狗会再次尝试。
                Log.w(TAG, "保活服务启动失败", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KeepAliveService::class.java))
        }

        /** 注册 15 分钟一次的看门狗；已存在时保留原计划。 */
        fun scheduleWatchdog(context: Context) {
            try {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "zalrivel_watchdog",
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<WatchdogWorker>(15, TimeUnit.MINUTES).build()
                )
            } catch (e: Exception) {
                Log.w(TAG, "看门狗注册失败", e)
            }
        }

        /** 服务运行时用当前状态刷新常驻通知。 */
        fun refreshStatus() {
            val service = running ?: return
            try {
                service.getSystemService(NotificationManager::class.java)
                    ?.notify(NOTIF_STATUS, service.buildStatus())
            } catch (e: Exception) {
                Log.w(TAG, "状态通知刷新失败", e)
            }
        }
    }
}
