/*
 * Renders a diagnostic card inside a lazy list showing how many notification callbacks have
 * occurred, the last processing status and when it was recorded. The three MutableState values
 * come from the caller and are read during composition, so writes made to them elsewhere cause the
 * card to recompose. The status code is matched against a fixed set of codes and shown as a
 * Chinese message. Any unknown or empty code falls back to the "not yet received" message.
 */
package com.zalrivel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only reads these states and never writes or resets them, so their owner controls every value
 * shown.
 */
internal class HealthScreenItem(
    private val notificationCallbackCnt: MutableState<Long>,
    private val notificationStatus: MutableState<String>,
    private val notificationTimeMs: MutableState<Long>
) {
    @Composable
    fun LazyItemScope.Item() {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("最近一次处理诊断", fontWeight = FontWeight.Bold)
            Text(
                "通知入口累计回调：${notificationCallbackCnt.value} 次" +
                    "（包括非短信通知，仅计数）",
                style = MaterialTheme.typography.bodySmall
            )
            // Human-readable text for the last recorded processing status
            val statusText = when (notificationStatus.value) {
                "received" -> "已收到短信应用通知，正在解析"
                "direct_received" -> "已通过系统广播直接收到新短信，正在匹配"
                "duplicate" -> "重复消息，已去重"
                "guard_disabled" -> "守护总开关关闭，未处理"
                "empty_body" -> "通知没有提供正文，无法匹配关键词"
                "summary_skipped" -> "跳过了分组摘要，等待单条短信通知"
                "unmatched" -> "已读取通知，但未命中已开启的模板"
                "quota_blocked" -> "提醒次数已用完，本次仅记录"
                "quiet_hours" -> "普通提醒处于免打扰时段，本次仅记录"
                "dispatch_failed" -> "提醒提交失败，请检查通知和后台权限"
                "normal_requested" -> "已提交普通通知，请检查通知渠道设置"
                "urgent_requested" -> "已提交强提醒，等待服务启动"
                "urgent_started" -> "强提醒服务已启动，声音和震动仍受系统设置影响"
                "foreground_failed" -> "强提醒服务未能进入前台，请检查后台权限"
                "processing_failed" -> "处理异常，需要进一步排查"
                else -> "尚未收到短信应用通知"
            }
            Text(statusText)
            // A zero or negative time means nothing was recorded, so the timestamp line is left
            // out rather than showing the epoch.
            if (notificationTimeMs.value > 0) {
                Text(
                    SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date(notificationTimeMs.value)),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                "仅在本机保存处理状态和时间。请在新短信到达后查看；短信应用未发送通知或通知隐藏正文时，无法匹配短信聊天页内容。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    }
}
