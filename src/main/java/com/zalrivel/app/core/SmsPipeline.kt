/*
 * Runs each incoming SMS through a fixed chain of gates. If it passes, the pipeline sends an
 * urgent or normal alert, marks the message processed and stores a record. handle picks a context
 * and wraps process, so any exception is logged instead of thrown, and a failure is recorded only
 * for the "notification" source. process is synchronized, so messages are checked one at a time
 * against RuleStore's dedup and quota state. Each early return in process writes a status string
 * to the store. init must run first for the context-less handle overload to work.
 */
package com.zalrivel.app.core

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.MatchResult
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.KeepAliveService
import java.util.Calendar

/**
 * 短信处理流水线：
 * 校验开关 → 关键字匹配分级 → 去重 → 免打扰/额度降级 → 分级提醒 → 记录
 */
object SmsPipeline {
    private const val TAG = "SmsPipeline"

    /**
     * Volatile so a context set by init on one thread is seen by handle on another.
     */
    @Volatile
    var appContext: Context? = null

    /** 通知监听服务是否已连接（Compose 状态） */
    var listenerConnected: Boolean by mutableStateOf(false)
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 通知监听服务连接状态变化时调用 */
    fun onListenerStateChanged(connected: Boolean) {
        listenerConnected = connected
        appContext?.let { AppAnalytics.trackState(it) }
        KeepAliveService.refreshStatus()
    }

    fun handle(context: Context?, smsSource: String, sender: String, body: String) {
        // Uses the caller's context when given, otherwise appContext; if init never ran and no
        // context is passed, the message is dropped.
        val ctx = context?.applicationContext ?: appContext
        if (ctx == null) {
            Log.w(TAG, "上下文未初始化，丢弃短信: $smsSource")
            return
        }
        runCatching {
            process(ctx, smsSource, sender, body)
        }.onFailure { e ->
            if (smsSource == "notification") {
                RuleStore.get(ctx).recordNotificationStatus("processing_failed")
            }
            Log.e(TAG, "处理失败", e)
        }
    }

    /** 无上下文时使用 appContext */
    fun handle(smsSource: String, sender: String, body: String) = handle(null, smsSource, sender, body)

    /**
     * With both isDuplicate and markProcessed inside this lock, the second of two identical
     * concurrent messages sees the first one's mark.
     */
    @Synchronized
    private fun process(ctx: Context, source: String, sender: String, body: String) {
        val store = RuleStore.get(ctx)
        if (!store.is_privacy_accepted() || !store.masterEnabled) {
            store.recordNotificationStatus("guard_disabled")
            Log.d(TAG, "总开关关闭，忽略")
            return
        }

        val rules = store.getRules()
        val result = KeywordMatcher.match(rules, sender, body)

        if (!result.shouldAlert) {
            store.recordNotificationStatus("unmatched")
            Log.d(TAG, "未命中规则，忽略")
            return
        }

        val rule = rules.firstOrNull { it.id == result.ruleId }
        // rule is null when no rule has the matched id, and then the window falls back to 120
        // seconds, the same as KeywordRule's default.
        val window = rule?.dedupWindowSeconds ?: 120
        if (store.isDuplicate(sender, body, window)) {
            store.recordNotificationStatus("duplicate")
            Log.d(TAG, "去重命中，忽略重复短信")
            return
        }

        var finalLevel = result.level
        // Only NORMAL is downgraded, so an URGENT match still alerts during quiet hours.
        if (finalLevel == AlertLevel.NORMAL && store.quietHoursEnabled && inQuietHours(store)) {
            finalLevel = AlertLevel.IGNORE
            Log.d(TAG, "免打扰时段，普通提醒降级为仅记录")
        }

        // 提醒额度用尽时只记录，不提醒
        val quotaExhausted = finalLevel != AlertLevel.IGNORE && store.alert_remaining_cnt == 0
        if (quotaExhausted) {
            finalLevel = AlertLevel.IGNORE
        }

        // IGNORE skips dispatch but counts as success, so the message is still marked and
        // recorded; otherwise the lambda's Boolean decides.
        val dispatched = if (finalLevel == AlertLevel.IGNORE) true else store.tryDispatchAlert {
            when (finalLevel) {
                AlertLevel.URGENT -> AlertService.startUrgent(ctx, sender, body, result.matchedKeyword, result.reason)
                AlertLevel.NORMAL -> AlertService.startNormal(ctx, sender, body, result.matchedKeyword, rule?.vibrateOnNormal ?: true)
                AlertLevel.IGNORE -> false
            }
        }
        // Returning before markProcessed means a retry of the same sender and body is not treated
        // as a duplicate.
        if (!dispatched) {
            store.recordNotificationStatus("dispatch_failed")
            AppAnalytics.event(ctx, "alert_failed")
            Log.e(TAG, "提醒发送失败[$source]，未标记去重")
            return
        }
        if (quotaExhausted) {
            AppAnalytics.event(ctx, "quota_blocked")
        } else if (finalLevel == AlertLevel.NORMAL) {
            AppAnalytics.event(ctx, "alert_normal")
        }
        KeepAliveService.refreshStatus()

        store.recordNotificationStatus(
            when {
                quotaExhausted -> "quota_blocked"
                finalLevel == AlertLevel.IGNORE -> "quiet_hours"
                finalLevel == AlertLevel.URGENT -> "urgent_requested"
                else -> "normal_requested"
            }
        )
        store.markProcessed(sender, body)

        // When quota blocked the alert, the rule name gets a suffix so the record shows why no
        // alert was sent.
        store.addRecord(
            AlertRecord(
                timestamp = System.currentTimeMillis(),
                sender = sender,
                body = body,
                level = finalLevel,
                matchedKeyword = result.matchedKeyword,
                ruleName = rule?.name?.let { if (quotaExhausted) "$it（额度不足，未提醒）" else it }
            )
        )
        Log.i(TAG, "处理完成[$source]: level=$finalLevel ${result.reason}")
    }

    private fun inQuietHours(store: RuleStore): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val start = store.quietStartHour
        val end = store.quietEndHour
        // If start <= end the window is [start, end), e.g. 9 and 17 cover 9–16, and equal hours
        // give an empty window. Otherwise it wraps midnight, e.g. 22 and 7 cover 22–23 and 0–6.
        return if (start <= end) hour in start until end else hour >= start || hour < end
    }
}
