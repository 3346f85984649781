/*
 * Shows a privacy consent screen until the user accepts, then the main root screen, and starts the
 * listening chain once consent is stored. Consent is read from RuleStore into a Compose state in
 * onCreate. Accepting, withdrawing and both permission results write to the store first, then
 * change Compose state or increment refreshTrigger so composables re-read it. renderContent reads
 * the intent extras written by createIntent, and onNewIntent calls it again after setIntent so new
 * extras replace the old ones. onResume restarts the service path whenever consent and the master
 * switch are both on.
 */
package com.zalrivel.app.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.HealthChecker
import com.zalrivel.app.keepalive.KeepAliveService
import com.zalrivel.app.listener.ListenerRecovery

class MainActivity : ComponentActivity() {

    /**
     * The extra keys are shared between createIntent, which writes them, and renderContent, which
     * reads them back, so a renamed key must change in both places.
     */
    companion object {
        const val EXTRA_SHOW_HEALTH = "show_health"
        const val EXTRA_SENDER = "sender"
        const val EXTRA_BODY = "body"

        /**
         * 创建打开主界面的显式 Intent，携带短信发送方与正文。
         */
        fun createIntent(
            context: Context,
            sender: String,
            body: String,
        ): android.content.Intent =
            android.content.Intent(context, MainActivity::class.java).apply {
                // A missing sender or body later becomes an empty string in renderContent, so
                // callers that pass "" and callers that pass nothing look the same to the UI.
                putExtra(EXTRA_SENDER, sender)
                putExtra(EXTRA_BODY, body)
                // 以新任务启动，并清除已存在实例之上的 Activity
                flags =
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
    }

    /** 隐私政策接受状态 Compose 状态源 */
    private val privacyAccepted = mutableStateOf(false)

    /** 控制读取新短信授权确认对话框的显示；用户明确同意后才申请权限。 */
    private val directSmsConsentVisible = mutableStateOf(false)

    /** 页面刷新触发器：权限通过/运行时变化后递增，所有读取 store 的 composable 感知变化 */
    internal val refreshTrigger = mutableIntStateOf(0)

    /** Snackbar 消息 Compose 状态源 */
    internal val snackMessage = mutableStateOf<String?>(null)

    /** 申请 POST_NOTIFICATIONS 运行时权限（API 33+） */
    private val notifPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            refreshTrigger.intValue++
            if (granted && RuleStore.get(this).is_privacy_accepted() &&
                RuleStore.get(this).masterEnabled
            ) {
                KeepAliveService.start(this)
            }
        }

    /**
     * Both launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED; registering
     * later from a click handler would throw.
     */
    private val directSmsPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            val store = RuleStore.get(this)
            // Direct SMS is stored as enabled only when the grant and the stored consent are both
            // true, so a withdrawal made while the system prompt was open keeps it off.
            store.set_direct_sms_enabled(granted && store.is_privacy_accepted())
            refreshTrigger.intValue++
            if (!granted) {
                Toast.makeText(this, "未获得新短信接收权限，继续使用通知监听", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 同步读取隐私政策接受状态
        privacyAccepted.value = RuleStore.get(this).is_privacy_accepted()

        // 已同意隐私政策才启动监听链路
        if (privacyAccepted.value) {
            startGuardIfEnabled()
        }

        renderContent()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent is needed because renderContent reads the activity's intent property; without
        // it the old sender and body would be shown again.
        setIntent(intent)
        refreshTrigger.intValue++
        renderContent()
    }

    private fun renderContent() {
        // These values are read once per renderContent call and captured by the composition, so
        // they only change when renderContent runs again, for example after onNewIntent.
        val showHealth = intent.getBooleanExtra(EXTRA_SHOW_HEALTH, false)
        val sender = intent.getStringExtra(EXTRA_SENDER).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()

        setContent {
            ZalriVelTheme {
                // Changing privacyAccepted recomposes this branch, which is how both accepting and
                // withdrawing switch screens without recreating the activity.
                if (!privacyAccepted.value) {
                    PrivacyConsentScreen(
                        onAccept = { analyticsAllowed ->
                            if (RuleStore.get(this@MainActivity).acceptPrivacyPolicy()) {
                                privacyAccepted.value = true
                                AppAnalytics.setEnabled(this@MainActivity, analyticsAllowed)
                                startGuardIfEnabled()
                                // 同意隐私政策后才申请通知权限
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    checkSelfPermission(
                                        android.Manifest.permission.POST_NOTIFICATIONS,
                                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED
                                ) {
                                    requestNotifPermissionIfNeeded()
                                }
                            } else {
                                Toast.makeText(this@MainActivity, "无法保存选择，请稍后重试", Toast.LENGTH_LONG).show()
                            }
                        },
                        onExit = {
                            finishAndRemoveTask()
                        },
                    )
                } else {
                    ZalriVelRoot(
                        startOnHealth = showHealth,
                        highlightedSender = sender,
                        highlightedBody = body,
                        context = applicationContext,
                        refreshTrigger = refreshTrigger,
                        snackMessage = snackMessage,
                        onSnackShown = { snackMessage.value = null },
                        onRequestNotifPermission = { requestNotifPermissionIfNeeded() },
                        onRequestDirectSmsPermission = { directSmsConsentVisible.value = true },
                        onWithdrawPrivacy = { withdrawPrivacy() },
                    )
                }
                // The dialog is gated on consent as well, so a withdrawal hides it even while
                // directSmsConsentVisible is still true.
                if (directSmsConsentVisible.value && privacyAccepted.value) {
                    AlertDialog(
                        onDismissRequest = { directSmsConsentVisible.value = false },
                        title = { Text("启用读取全部新短信") },
                        text = {
                            Column {
                                Text("启用后，SMS Guard 将在前台直接拦截新的传统短信，而不只处理可被通知监听读取的内容。")
                                Spacer(Modifier.height(8.dp))
                                Text("本地规则仍不会上传服务器；匹配日志与告警会加密存储，不开启分析时不会发送到 Firebase。")
                            }
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                directSmsConsentVisible.value = false
                                val store = RuleStore.get(this@MainActivity)
                                if (!store.acceptPrivacyPolicy()) return@TextButton
                                if (checkSelfPermission(
                                        android.Manifest.permission.RECEIVE_SMS,
                                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                                ) {
                                    // When RECEIVE_SMS is already granted the system prompt is
                                    // skipped and the flag is written directly. refreshTrigger
                                    // then goes, for example, from 3 to 4 so that screens reading
                                    // the store recompose.
                                    store.set_direct_sms_enabled(true)
                                    refreshTrigger.intValue++
                                } else {
                                    directSmsPermissionLauncher.launch(
                                        android.Manifest.permission.RECEIVE_SMS,
                                    )
                                }
                            }) { Text("开启") }
                        },
                        dismissButton = {
                            TextButton(onClick = { directSmsConsentVisible.value = false }) {
                                Text("取消")
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Every return to the foreground, such as coming back from a settings page, restarts the
     * service and asks for a listener reconnect when consent and the master switch are both on. It
     * then increments refreshTrigger so the UI reflects any permission changes made outside the
     * app.
     */
    override fun onResume() {
        super.onResume()
        if (RuleStore.get(this).is_privacy_accepted() && RuleStore.get(this).masterEnabled) {
            KeepAliveService.start(this)
            ListenerRecovery.requestReconnect(this)
        }
        AppAnalytics.onForeground(this)
        refreshTrigger.intValue++
    }

    /**
     * SmsPipeline.init runs whenever consent is stored, even with the master switch off. The
     * watchdog is scheduled only here, not in onResume, so it is set from onCreate and after
     * accepting.
     */
    private fun startGuardIfEnabled() {
        val store = RuleStore.get(this)
        if (!store.is_privacy_accepted()) return // 未同意隐私政策不启动
        SmsPipeline.init(this)
        if (store.masterEnabled) {
            KeepAliveService.start(this)
            KeepAliveService.scheduleWatchdog(this)
            ListenerRecovery.requestReconnect(this)
        }
    }

    /**
     * 撤回隐私政策同意：
     * 1. 清除 RuleStore 中的授权状态并关闭分析
     * 2. 将 privacyAccepted 置 false → renderContent 渲染 PrivacyConsentScreen
     * 3. 停止前台保活服务 + 告警前台服务
     * 4. 取消所有通知
     */
    private fun withdrawPrivacy() {
        // If revoking cannot be saved the method returns before touching any state, so UI,
        // services and store stay consistent with each other.
        if (!RuleStore.get(this).revokePrivacyPolicy()) {
            Toast.makeText(this, "无法保存选择，请稍后重试", Toast.LENGTH_LONG).show()
            return
        }
        // Analytics is turned off before the UI switches back to the consent page.
        AppAnalytics.setEnabled(this, false)
        // 撤回后将 privacyAccepted 置 false → renderContent 渲染隐私同意页
        privacyAccepted.value = false
        // 停止前台保活服务
        KeepAliveService.stop(this)
        // 停止告警前台服务
        stopService(
            android.content.Intent(this, AlertService::class.java),
        )
        // 取消所有应用通知
        getSystemService(android.app.NotificationManager::class.java)?.cancelAll()
        // 清除 SmsPipeline 的全局 context 引用
        SmsPipeline.appContext = null
    }

    /** 已同意隐私政策时申请通知权限（API 33+）；已授权则打开应用通知设置。 */
    private fun requestNotifPermissionIfNeeded() {
        // Both guards return silently; on a device with SDK_INT 32, for example, the check against
        // TIRAMISU (33) ends the call with no prompt and no settings page.
        if (!RuleStore.get(this).is_privacy_accepted()) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val hasPermission =
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // 已授予权限时，引导用户打开应用通知设置
            HealthChecker.tryStart(
                this,
                android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    // EXTRA_APP_PACKAGE with this package name makes the settings action open this
                    // app's notification page rather than a general list.
                    putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
                },
            )
        }
    }
}
