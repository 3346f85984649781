/*
 * Renders a status card for SMS alert guarding: a headline and a summary line, both chosen from
 * the master switch, the remaining alert count and the run checks, followed by a labelled switch
 * row. Status comes partly from parameters and partly from calls to HealthChecker and
 * KeepAliveService made during composition. The composable keeps no state, so the caller must pass
 * the updated masterOn back in after onMasterChange for the card to change.
 */
package com.zalrivel.app.ui

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.keepalive.HealthChecker
import com.zalrivel.app.keepalive.KeepAliveService

@Composable
internal fun HealthCardContent(
    masterOn: Boolean,
    alertRemainingCount: Int,
    allPassed: Boolean,
    criticalFailed: Int,
    rules: List<KeywordRule>,
    context: Context,
    onMasterChange: (Boolean) -> Unit
) {
    // animateContentSize animates the card's height when the chosen texts wrap to a different
    // number of lines.
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp).animateContentSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("短信提醒", color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // Conditions are checked in order and the first match wins: paused, then alerts
                // used up (only exactly zero, so a negative count falls through), then
                // notification access, listener connection, the running service and finally
                // allPassed. For example, masterOn true, count 3 and access granted but no
                // listener connection shows "等待监听连接".
                Text(
                    if (!masterOn) "守护已暂停" else if (alertRemainingCount == 0) "提醒次数已用完" else when {
                        !HealthChecker.hasNotificationAccess(context) -> "需要通知授权"
                        !HealthChecker.isListenerConnected(context) -> "等待监听连接"
                        !KeepAliveService.is_running() -> "后台服务未运行"
                        !allPassed -> "还需完成设置"
                        else -> "守护已就绪"
                    },
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            GuardMark(Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(16.dp))
        // Repeats the headline's first two checks, then relies on allPassed alone; the last branch
        // counts only enabled rules, so 5 rules with 2 enabled shows 2.
        Text(
            if (!masterOn) "开启后，按已启用的模板处理短信通知" else if (alertRemainingCount == 0) "新命中短信仅记录，不会响铃或发送提醒通知" else if (!allPassed) "有 $criticalFailed 项运行检查需要处理" else "${rules.count { it.enabled }} 个模板已开启 · 仅处理匹配消息",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = .16f))
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("启用守护", Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Medium)
            // The switch shows masterOn as given and only forwards the user's choice to
            // onMasterChange.
            Switch(
                masterOn,
                onMasterChange,
                modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "启用守护" }
            )
        }
    }
}
