package com.zalrivel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import java.util.UUID

/**
 * Edits a copy of initial, or builds a new rule when it is null. An edit keeps its id and enabled
 * flag. A new rule gets a "manual-word-" id with a random UUID and starts enabled.
 */
@Composable
private fun RuleEditDialog(
    initial: KeywordRule?,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (KeywordRule) -> Unit
) {
    // All fields are keyed on the rule id, so the form resets when a different rule is shown.
    // Every new rule shares the null key.
    var name by remember(initial?.id) { mutableStateOf(initial?.name ?: "") }
    // This dialog has no control for level, so an edit keeps its level and a new rule is always
    // DANGER.
    var level by remember(initial?.id) { mutableStateOf(initial?.level ?: AlertLevel.DANGER) }
    var keywordText by remember(initial?.id) { mutableStateOf(initial?.keywords?.joinToString(", ") ?: "") }
    var sender by remember(initial?.id) { mutableStateOf(initial?.sender ?: "") }
    var note by remember(initial?.id) { mutableStateOf(initial?.note ?: "") }
    // New rules vibrate unless this is switched off.
    var vibrate by remember(initial?.id) { mutableStateOf(initial?.vibrate ?: true) }
    // Part of the same keyed state, so a pending delete confirmation never carries over to another
    // rule.
    var isDeletePending by remember(initial?.id) { mutableStateOf(false) }
    val isNew = initial == null

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = (if (isNew) "添加规则" else "编辑规则") + "（${level.label}）",
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A blank name is replaced by a default name on save.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("规则名称") },
                    placeholder = { Text("例如：银行卡异常") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
                // Text like "@a, b，a" is saved as [a, b]. A leading @ is dropped, blank pieces are
                // skipped, and duplicates are removed with first-seen order kept. Input made only
                // of separators, such as "，，", enables the save button, but the click then saves
                // nothing.
                OutlinedTextField(
                    value = keywordText,
                    onValueChange = { keywordText = it },
                    label = { Text("关键字词") },
                    placeholder = { Text("多个词用空格或逗号分隔") },
                    singleLine = false,
                    minLines = 2,
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
                // A blank sender is saved as null, while a blank note is saved as an empty string.
                OutlinedTextField(
                    value = sender,
                    onValueChange = { sender = it },
                    label = { Text("发送号码（可选）") },
                    placeholder = { Text("留空匹配所有号码") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("备注（可选）") },
                    placeholder = { Text("例如：疑似诈骗短信") },
                    singleLine = false,
                    minLines = 2,
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("命中时震动", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                        Text("提醒长按确认复制", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(checked = vibrate, onCheckedChange = { vibrate = it })
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = keywordText.trim().isNotEmpty(),
                onClick = {
                    // Keywords may be separated by ASCII or full-width commas, spaces or line breaks
                    val keywords = keywordText
                        .split(",", "，", " ", "\n")
                        .mapNotNull { it.trim().removePrefix("@").takeIf(String::isNotEmpty) }
                        .distinct()
                    if (keywords.isEmpty()) return@TextButton
                    onSave(
                        KeywordRule(
                            id = initial?.id ?: "manual-word-${UUID.randomUUID()}",
                            name = name.trim().ifEmpty { "关键字词双重匹配" },
                            level = level,
                            keywords = keywords,
                            sender = sender.trim().takeIf(String::isNotEmpty),
                            enabled = initial?.enabled ?: true,
                            note = note.trim(),
                            vibrate = vibrate,
                        ),
                    )
                },
            ) {
                Text(if (isNew) "添加" else "保存", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            if (isNew) {
                // A rule that was never saved has nothing to delete, so only cancel is offered.
                TextButton(onClick = onDismiss) { Text("取消", fontWeight = FontWeight.SemiBold) }
            } else if (isDeletePending) {
                // Second step of deleting. onDelete can only be reached after 删除 was pressed
                // first.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { isDeletePending = false }) { Text("取消", fontWeight = FontWeight.SemiBold) }
                    TextButton(onClick = onDelete) {
                        Text("确认删除", color = Color(0xFFC84B3A), fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onDismiss) { Text("关闭", fontWeight = FontWeight.SemiBold) }
                    // Only arms the confirmation and does not delete.
                    TextButton(onClick = { isDeletePending = true }) {
                        Text("删除", color = Color(0xFFC84B3A), fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp)
    )
}
