package com.zalrivel.app.ui

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.ReviewStatus
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.KeepAliveService
import com.zalrivel.app.share.ShareRewards
import kotlinx.coroutines.delay

// ─── 根界面 Composable ────────────────────────────────────────────────────────

@Composable
internal fun ZalriVelRoot(
    initialHighlightSender: String = "",
    initialHighlightBody: String = ""
) {
    // The application context outlives the activity, so the remembered store and listener do not
    // hold the activity. ShareRewards.launch is passed the activity context instead.
    val context = LocalContext.current.applicationContext
    val activityContext = LocalContext.current
    val store = remember { RuleStore.get(context) }

    // ── 权限状态 ────────────────────────────────────────────────────────────
    var hasNotifPermission by remember {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so it counts as
        // granted.
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // ── 直读 SMS 权限状态 ────────────────────────────────────────────────────
    var hasDirectSmsPermission by remember {
        // Checked once. Only the launcher callback updates it, so a change made in system settings
        // shows up only after this composable is created again.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasNotifPermission = granted }
    // 申请直读短信权限用的启动器
    val directSmsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasDirectSmsPermission = granted }
    // 启动时补一次（仅通知），延迟 150ms 后申请
    LaunchedEffect(Unit) {
        if (!hasNotifPermission) {
            // Waits 150 ms before asking for notification permission. The request is skipped if
            // the permission is already granted.
            delay(150L)
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // ── 刷新触发器 ──────────────────────────────────────────────────────────
    var refreshTrigger by remember { mutableIntStateOf(0) }

    // These are snapshots taken on first composition. They change only through the callbacks and
    // listener below, not by reading the store again.
    var master by remember { mutableStateOf(store.isMasterEnabled()) }
    var rules by remember { mutableStateOf(store.rules) }
    var records by remember { mutableStateOf(store.getRecentRecords(500)) }
    var alertRemaining by remember { mutableIntStateOf(store.getInAppAlertRemainingToday()) }
    var shareRewardRemaining by remember { mutableIntStateOf(store.getShareRewardRemainingToday()) }
    // 偏好变更时同步分享奖励剩余次数与记录列表；离开组合时取消监听
    DisposableEffect(context) {
        // Only these two keys trigger a reload. Any other key, or a null key when the preferences
        // are cleared, leaves the state unchanged.
        val sharedPrefsChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == RuleStore.KEY_SHARE_REWARD_REMAINING) {
                shareRewardRemaining = store.getShareRewardRemainingToday()
            } else if (key == RuleStore.KEY_AD_EVENTS) {
                records = store.getRecentRecords(500)
            }
        }
        store.observe(sharedPrefsChangeListener)
        // Unregisters the same listener instance that was registered, so nothing keeps updating
        // this state after the composable leaves.
        onDispose {
            store.unobserve(sharedPrefsChangeListener)
        }
    }
    // Any index other than 0 or 1 shows the history page.
    var tabIndex by remember { mutableIntStateOf(0) } // 0=状态 1=规则 2=记录

    // This sits in the composable body, so it runs on every recomposition.
    ShareRewards.init(context)
    // Runs again whenever the remaining share count or the selected tab changes.
    LaunchedEffect(shareRewardRemaining, tabIndex) {
        ShareRewards.preloadIfEligible(context)
    }

    // 新安装用户：规则为空则自动写入内置规则
    LaunchedEffect(Unit) {
        // Reads the store rather than the rules state, so the check reflects what is saved at the
        // moment the effect runs.
        if (store.rules.isEmpty()) {
            store.addBuiltInRules()
            rules = store.rules
        }
    }

    // 编辑规则弹窗状态（null = 不显示弹窗）
    var editingRule by remember { mutableStateOf<KeywordRule?>(null) }

    // Keyed by tab index, so each tab keeps its saveable state, such as scroll position, after
    // AnimatedContent drops it from composition and brings it back later.
    val pageState = rememberSaveableStateHolder()
    Scaffold(containerColor = BgColor, bottomBar = {
        GuardNavBar(
            selectedIndex = tabIndex,
            onTabSelect = { tabIndex = it },
            pendingRecordCount = records.count { it.reviewStatus == ReviewStatus.PENDING }
        )
    }) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
        // Both 120 ms fades run together, so the old and new pages overlap briefly.
        AnimatedContent(
            targetState = tabIndex,
            transitionSpec = { fadeIn(tween(120)) togetherWith fadeOut(tween(120)) },
            label = "tab_animation"
        ) { page ->
            pageState.SaveableStateProvider(page) {
                when (page) {
                    0 -> HealthScreen(
                        rules = rules,
                        records = records,
                        alertRemaining = alertRemaining,
                        shareRewardRemaining = shareRewardRemaining,
                        onShareRewards = { ShareRewards.launch(activityContext) },
                        onGoRules = { tabIndex = 1 },
                        masterOn = master,
                        onMasterToggle = { on ->
                            master = on
                            store.setMasterEnabled(on)
                            AppAnalytics.trackState(context)
                            if (on) {
                                KeepAliveService.start(context)
                                KeepAliveService.scheduleWatchdog(context)
                            } else {
                                // Turning the master switch off also stops any running
                                // AlertService.
                                KeepAliveService.stop(context)
                                context.stopService(Intent(context, AlertService::class.java))
                            }
                        },
                        refreshTrigger = refreshTrigger,
                        onRequestNotifPermission = { notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        onRequestDirectSmsPermission = { directSmsLauncher.launch(Manifest.permission.READ_SMS) },
                        highlightSender = initialHighlightSender,
                        highlightBody = initialHighlightBody
                    )
                    // onAdd saves nothing. Its new id is not in the store yet, so the editor gets
                    // checkUpdate = false.
                    1 -> RulesScreen(
                        rules = rules,
                        onAdd = {
                            val newRule = KeywordRule(
                                id = store.newRuleId(),
                                keyword = "",
                                level = AlertLevel.URGENT,
                                senderWhitelist = emptyList()
                            )
                            editingRule = newRule
                        },
                        onToggle = { rule ->
                            val updated = rule.copy(enabled = !rule.enabled)
                            store.updateRule(updated)
                            AppAnalytics.trackState(context)
                            rules = store.rules
                        },
                        onEdit = { rule -> editingRule = rule },
                        onAddBuiltIn = {
                            store.addBuiltInRules()
                            rules = store.rules
                        }
                    )
                    else -> HistoryScreen(
                        records = records,
                        onClearAll = { store.clearRecords(); records = emptyList() }
                    )
                }
            }
        }
        }
    }

    // 编辑弹窗
    editingRule?.let { base ->
        RuleEditSheet(
            initial = base,
            checkUpdate = store.indexOf(base.id) >= 0,
            store = store,
            onDismiss = { editingRule = null },
            onSaved = {
                rules = store.rules
                editingRule = null
                AppAnalytics.trackState(context)
            },
            onDeleted = {
                rules = store.rules
                editingRule = null
                AppAnalytics.trackState(context)
            }
        )
    }
}
