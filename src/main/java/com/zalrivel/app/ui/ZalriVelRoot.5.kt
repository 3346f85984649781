package com.zalrivel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrivel.app.core.KeywordMatcher
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule

/**
 * Edits a copy of initial, so any KeywordRule fields this dialog does not show are kept unchanged
 * on save. Passing a null onDelete hides the delete option.
 */
@Composable
private fun RuleEditDialog(
    initial: KeywordRule,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (KeywordRule) -> Unit
) {
    // These states are remembered without keys, so they are seeded from initial only on first
    // composition. A new initial passed while the dialog stays shown does not reset the fields.
    var deletePending by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf(initial.name) }
    var level by remember { mutableStateOf(initial.level) }
    // The keywords are joined with ", " so that the parsing below reads them back as the same
    // list.
    var keywordText by remember { mutableStateOf(initial.keywords.joinToString(", ")) }
    var sender by remember { mutableStateOf(initial.senderPattern ?: "") }
    var note by remember { mutableStateOf(initial.note) }
    var vibrate by remember { mutableStateOf(initial.vibrateOnNormal) }

    // Keywords may be split by an ASCII comma, a full-width comma or a newline. Entries are
    // trimmed, blanks are dropped, and duplicates are removed keeping first order. For example,
    // "a, b，a\n" gives [a, b].
    val parsedKeywords = keywordText
        .split(',', '，', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    // Empty input, or any keyword that isPureNumber accepts, marks the field as an error and
    // disables Save.
    val invalid = parsedKeywords.isEmpty() || parsedKeywords.any(KeywordMatcher::isPureNumber)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.name.isBlank()) "新建提醒模板" else "编辑提醒模板") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // If the name is left blank, Save builds it from the first two keywords joined by
                // "、". For example, [a, b, c] gives "a、b".
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("自定义提醒名称") },
                    placeholder = { Text("可留空，保存时自动用关键词命名") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Text("提醒级别", fontWeight = FontWeight.SemiBold)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup()
                ) {
                    // The whole row is the click target. Role.RadioButton inside selectableGroup
                    // lets accessibility services announce the options as one radio set.
                    listOf(AlertLevel.NORMAL, AlertLevel.URGENT).forEach { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = level == option,
                                    onClick = { level = option },
                                    role = Role.RadioButton
                                )
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so that only the row's selectable handles the tap
                            // and a click is not handled twice.
                            RadioButton(selected = level == option, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(
                                    text = if (option == AlertLevel.URGENT) "响铃与震动" else "普通通知",
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = if (option == AlertLevel.URGENT) "响铃并震动，可手动停止" else "发送通知，可选择是否震动",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
                Text(
                    text = if (level == AlertLevel.URGENT) "当前选择：响铃与震动" else "当前选择：普通通知",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
                OutlinedTextField(
                    value = keywordText,
                    onValueChange = { keywordText = it },
                    label = { Text("关键词") },
                    placeholder = { Text("多个关键词用逗号分隔") },
                    supportingText = {
                        Text(if (invalid) "关键词不能为空，也不能是纯数字" else "已识别 ${parsedKeywords.size} 个关键词")
                    },
                    isError = invalid,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    minLines = 2
                )
                // A blank sender is saved as null rather than as an empty pattern.
                OutlinedTextField(
                    value = sender,
                    onValueChange = { sender = it },
                    label = { Text("发件人填写") },
                    placeholder = { Text("可留空，支持模糊匹配") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    singleLine = true
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("自定义备注") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    maxLines = 5
                )
                // The switch is shown only for NORMAL, but vibrate is saved for either level.
                // Choosing URGENT keeps the last value.
                if (level == AlertLevel.NORMAL) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(checked = vibrate, onCheckedChange = { vibrate = it })
                        Spacer(Modifier.width(8.dp))
                        Text("普通提醒时震动", fontSize = 13.sp)
                    }
                }
                // This appears only when a delete callback exists, so a rule without one cannot be
                // deleted from here.
                if (onDelete != null) {
                    TextButton(onClick = { deletePending = true }) {
                        Text("删除该提醒模板")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        initial.copy(
                            name = name.ifBlank { parsedKeywords.take(2).joinToString("、") },
                            level = level,
                            keywords = parsedKeywords,
                            senderPattern = sender.takeIf { it.isNotBlank() },
                            vibrateOnNormal = vibrate,
                            note = note
                        )
                    )
                },
                enabled = !invalid
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )

    // The confirmation is a second dialog composed alongside the editor. Confirming calls onDelete
    // and clears the flag, but never calls onDismiss.
    if (deletePending) {
        AlertDialog(
            onDismissRequest = { deletePending = false },
            title = { Text("删除该提醒模板？") },
            text = { Text("删除后此提醒规则将停止匹配，但不影响已收到的拦截短信记录。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete?.invoke()
                        deletePending = false
                    }
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deletePending = false }) { Text("取消") }
            }
        )
    }
}
