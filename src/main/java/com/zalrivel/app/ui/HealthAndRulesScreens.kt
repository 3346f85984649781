/*
 * Renders two Compose screens: a protection health page and a keyword rule list. HealthScreen
 * seeds MutableState holders from RuleStore diagnostics, keeps them current through a
 * SharedPreferences change listener, and hands the holders into healthScreenItems, whose item
 * lambdas read them through the small get/set wrappers. RulesScreen keeps its search text and
 * filter index in saveable state, filters and sorts the given rules on every recomposition, and
 * gives each rule card a local enabled flag. Rule changes go back to the caller only through the
 * onCreate, onToggle, onEdit and onAddBuiltIn callbacks.
 */
package com.zalrivel.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.HealthChecker
import com.zalrivel.app.listener.DirectSmsReceiver

/**
 * Status colors shared by StatusDot, the rule card border and the rule toggle button: green for
 * passing or enabled, red for failing or disabled.
 */
private val OkGreen  = Color(0xFF176B55)
private val WarnRed  = Color(0xFFB84B3F)

/**
 * These wrappers only read or write the value of the MutableState they are given, so the state
 * holders can be passed around and read later.
 */
private fun getShowRestrictedDialog(showRestrictedDialogDelegate: MutableState<Boolean>): Boolean =
    showRestrictedDialogDelegate.value

fun setShowRestrictedDialog(showRestrictedDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showRestrictedDialogDelegate.value = value
}

fun getNotificationStatus(notificationStatusDelegate: MutableState<String>): String =
    notificationStatusDelegate.value

private fun setNotificationStatus(notificationStatusDelegate: MutableState<String>, value: String) {
    notificationStatusDelegate.value = value
}

fun getNotificationTimeMs(notificationTimeMsDelegate: MutableState<Long>): Long =
    notificationTimeMsDelegate.value

private fun setNotificationTimeMs(notificationTimeMsDelegate: MutableState<Long>, value: Long) {
    notificationTimeMsDelegate.value = value
}

fun getNotificationCallbackCnt(notificationCallbackCntDelegate: MutableState<Long>): Long =
    notificationCallbackCntDelegate.value

private fun setNotificationCallbackCnt(notificationCallbackCntDelegate: MutableState<Long>, value: Long) {
    notificationCallbackCntDelegate.value = value
}

fun getIsDirectSmsEnabled(isDirectSmsEnabledDelegate: MutableState<Boolean>): Boolean =
    isDirectSmsEnabledDelegate.value

private fun setIsDirectSmsEnabled(isDirectSmsEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    isDirectSmsEnabledDelegate.value = value
}

/**
 * 守护页：守护卡片、统计、healthScreenItems 的各张卡片与检查项，最后是处理诊断。
 */
@Composable
internal fun HealthScreen(
    rules: List<KeywordRule>,
    records: List<AlertRecord>,
    alertRemaining: Int,
    shareRewardRemaining: Int,
    onShareRewards: () -> Unit,
    onGoRules: () -> Unit,
    masterOn: Boolean,
    onMasterToggle: (Boolean) -> Unit,
    refreshTrigger: Int,
    onRequestNotifPermission: () -> Unit,
    onRequestDirectSmsPermission: () -> Unit,
    highlightSender: String,
    highlightBody: String,
) {
    // The context feeds the health checks, the RuleStore lookup, the direct SMS availability check
    // and the intents started from buttons.
    val context = LocalContext.current
    // The store is looked up once per composition entry and kept, so the DisposableEffect below
    // sees the same key across recompositions.
    val diagnosticStore = remember { RuleStore.get(context) }
    // The checks are re-run on every refresh, guard switch and listener connection change.
    val items = remember(refreshTrigger, masterOn, SmsPipeline.listenerConnected) { HealthChecker.check(context) }
    // Only critical items count as failures. Example: one critical and one non-critical failing
    // item give criticalFailed 1 and allPassed false, while a single non-critical failure leaves
    // allPassed true.
    val criticalFailed = items.count { it.critical && !it.passed }
    val allPassed = criticalFailed == 0
    val showRestrictedDialog = remember { mutableStateOf(false) }
    // Each holder is seeded once from the current store or receiver state. After that only the
    // preference listener and the refresh effect update it.
    val isDirectSmsEnabled = remember { mutableStateOf(DirectSmsReceiver.isAvailable(context)) }
    val notificationCallbackCnt = remember { mutableStateOf(diagnosticStore.notification_callback_cnt) }
    val notificationStatus = remember { mutableStateOf(diagnosticStore.notification_status) }
    val notificationTimeMs = remember { mutableStateOf(diagnosticStore.notification_time_ms) }
    // The diagnostics item is built once around the same three holders, so listener updates reach
    // it without building it again.
    val diagnostics = remember { HealthScreenItem(notificationCallbackCnt, notificationStatus, notificationTimeMs) }
    // A permission result changes no preference when the stored flag already matches.
    LaunchedEffect(refreshTrigger) { setIsDirectSmsEnabled(isDirectSmsEnabled, DirectSmsReceiver.isAvailable(context)) }
    // Keyed on the store, so the listener is registered once for this screen. On any preference
    // change it re-reads all three diagnostic values and direct SMS availability, whichever key
    // changed.
    DisposableEffect(diagnosticStore) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            setNotificationCallbackCnt(notificationCallbackCnt, diagnosticStore.notification_callback_cnt)
            setNotificationStatus(notificationStatus, diagnosticStore.notification_status)
            setNotificationTimeMs(notificationTimeMs, diagnosticStore.notification_time_ms)
            setIsDirectSmsEnabled(isDirectSmsEnabled, DirectSmsReceiver.isAvailable(context))
        }
        diagnosticStore.observe(listener)
        // Compose disposes the returned result when the screen leaves composition or the store key
        // changes. It receives the same store and listener that were registered.
        HealthScreenDisposable(diagnosticStore, listener)
    }
    // List order is guard card, summary, the healthScreenItems entries, then the diagnostics item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                // The guard card shows the master switch, remaining alerts and the critical check
                // result, all derived above.
                HealthCardContent(masterOn, alertRemaining, allPassed, criticalFailed, rules, context, onMasterToggle)
            }
        }
        item { HealthSummaryItem(rules, records, onGoRules) }
        // State holders are passed rather than their values, so each list item reads the latest
        // value when it composes and recomposes when that value changes.
        healthScreenItems(
            highlightedBody = highlightBody,
            context = context,
            items = items,
            onRequestDirectSmsPermission = onRequestDirectSmsPermission,
            diagnosticStore = diagnosticStore,
            isDirectSmsEnabledDelegate = isDirectSmsEnabled,
            highlightedSender = highlightSender,
            masterOn = masterOn,
            alertRemainingCnt = alertRemaining,
            allPassed = allPassed,
            criticalFailed = criticalFailed,
            rules = rules,
            onMasterChange = onMasterToggle,
            shareRewardRemainingCnt = shareRewardRemaining,
            onShare = onShareRewards,
            onOpenTemplates = onGoRules,
            records = records,
            showRestrictedDialogDelegate = showRestrictedDialog,
            onRequestNotifPermission = onRequestNotifPermission,
            notificationCallbackCntDelegate = notificationCallbackCnt,
            notificationStatusDelegate = notificationStatus,
            notificationTimeMsDelegate = notificationTimeMs,
        )
        // The diagnostics item is an extension on the object remembered above, so it reads the
        // shared holders.
        item { with(diagnostics) { Item() } }
    }
    // The flag is raised only by the notification access card's button. Both dialog buttons clear
    // it before starting their intent.
    if (getShowRestrictedDialog(showRestrictedDialog)) {
        // Android 13+ blocks notification access for sideloaded apps until restricted settings are
        // allowed on the app's details page.
        AlertDialog(
            onDismissRequest = { setShowRestrictedDialog(showRestrictedDialog, false) },
            title = { Text("开启通知使用权") },
            text = { Text("请在系统设置中为短信守护开启通知使用权。若提示“受限设置”，先在应用信息页右上角菜单中选择“允许受限制的设置”，再返回开启。") },
            confirmButton = {
                TextButton(onClick = {
                    setShowRestrictedDialog(showRestrictedDialog, false)
                    HealthChecker.tryStart(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }) { Text("去开启通知使用权") }
            },
            dismissButton = {
                TextButton(onClick = {
                    setShowRestrictedDialog(showRestrictedDialog, false)
                    HealthChecker.tryStart(context, HealthChecker.restrictedSettingsIntent(context))
                }) { Text("打开应用信息") }
            },
        )
    }
}

// Content of the health screen's list: direct SMS card, highlighted message, overview,
// sharing, templates, notification access hint, check items and notification diagnostics.
private fun LazyListScope.healthScreenItems(
    highlightedBody: String,
    context: Context,
    items: List<HealthChecker.Item>,
    onRequestDirectSmsPermission: () -> Unit,
    diagnosticStore: RuleStore,
    isDirectSmsEnabledDelegate: MutableState<Boolean>,
    highlightedSender: String,
    masterOn: Boolean,
    alertRemainingCnt: Int,
    allPassed: Boolean,
    criticalFailed: Int,
    rules: List<KeywordRule>,
    onMasterChange: (Boolean) -> Unit,
    shareRewardRemainingCnt: Int,
    onShare: () -> Unit,
    onOpenTemplates: () -> Unit,
    records: List<*>,
    showRestrictedDialogDelegate: MutableState<Boolean>,
    onRequestNotifPermission: () -> Unit,
    notificationCallbackCntDelegate: MutableState<Long>,
    notificationStatusDelegate: MutableState<String>,
    notificationTimeMsDelegate: MutableState<Long>,
) {
    // The direct SMS card shows the availability dot and offers the permission request button only
    // while direct SMS is not available.
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("短信直读", fontWeight = FontWeight.Bold)
                    StatusDot(getIsDirectSmsEnabled(isDirectSmsEnabledDelegate))
                }
                if (!getIsDirectSmsEnabled(isDirectSmsEnabledDelegate)) {
                    Button(onClick = onRequestDirectSmsPermission, modifier = Modifier.fillMaxWidth()) {
                        Text("开启短信权限")
                    }
                }
            }
        }
    }
    // The highlighted message card appears only for a non-blank body. The sender line is shown
    // even when blank.
    if (highlightedBody.isNotBlank()) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(highlightedSender, fontWeight = FontWeight.Bold)
                    Text(highlightedBody)
                }
            }
        }
    }
    item {
        SectionTitle("防护状态")
    }
    // The status card repeats the master switch and the critical check result. It counts enabled
    // rules from the full list, not from a filtered one.
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("总开关", fontWeight = FontWeight.Bold)
                    Switch(checked = masterOn, onCheckedChange = onMasterChange)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    StatusDot(allPassed)
                    // Example: with two critical failures the text reads "有 2 项关键检查未通过".
                    Text(if (allPassed) "检查全部通过" else "有 $criticalFailed 项关键检查未通过")
                }
                Text("已开启规则：${rules.count { it.enabled }}")
                Text("剩余提醒次数：$alertRemainingCnt")
            }
        }
    }
    // The share reward count is only displayed here. Sharing itself runs through the onShare
    // callback.
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("分享可获得额外提醒次数，剩余 $shareRewardRemainingCnt 次")
                Button(onClick = onShare, modifier = Modifier.fillMaxWidth()) { Text("分享") }
            }
        }
    }
    // The counts use the full rule and record lists passed in.
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("规则 ${rules.size} 条，拦截记录 ${records.size} 条")
                Button(onClick = onOpenTemplates, modifier = Modifier.fillMaxWidth()) { Text("规则模板") }
            }
        }
    }
    // Notification access is checked when the list content is built, so the card appears or
    // disappears on the next recomposition after access changes.
    if (!hasNotificationAccessSafely(context)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("通知使用权未开启", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                    // The button does not open settings directly. It raises the dialog flag so
                    // HealthScreen can explain the restricted settings step first.
                    Button(
                        onClick = { setShowRestrictedDialog(showRestrictedDialogDelegate, true) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("去开启") }
                }
            }
        }
    }
    item {
        // The title shows how many check items the last check returned.
        SectionTitle("检查项（${items.size}）")
    }
    // Each entry shows its pass state, title and description. The button appears only when the
    // entry has an action: it starts the entry's intent, or asks for notification permission when
    // the entry has none.
    items(items) { checkItem ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusDot(checkItem.passed)
            Column(Modifier.weight(1f)) {
                Text(checkItem.title, fontWeight = FontWeight.Bold)
                Text(checkItem.desc)
            }
            checkItem.actionLabel?.let { label ->
                Button(onClick = {
                    if (checkItem.intent == null) onRequestNotifPermission() else HealthChecker.tryStart(context, checkItem.intent)
                }) { Text(label) }
            }
        }
    }
    // The raw stored values are printed as they are, including the time as a plain millisecond
    // number.
    item {
        Text(
            "通知回调：${getNotificationCallbackCnt(notificationCallbackCntDelegate)} 次，" +
                "状态：${getNotificationStatus(notificationStatusDelegate)}，" +
                "时间：${getNotificationTimeMs(notificationTimeMsDelegate)}",
            color = Color.Gray,
        )
    }
    // Bottom spacer keeps the last entries clear of anything drawn over the bottom of the list.
    item {
        Spacer(Modifier.height(70.dp))
    }
}

/**
 * Returns whether notification access is granted for the app.
 */
private fun hasNotificationAccessSafely(context: Context): Boolean {
    // The wrapper passes the result of HealthChecker.hasNotificationAccess straight through.
    return HealthChecker.hasNotificationAccess(context)
}

/**
 * A 12 dp circle, green when ok and red otherwise, used for every pass/fail indicator on these
 * screens.
 */
@Composable
fun StatusDot(ok: Boolean) {
    Box(Modifier.size(12.dp).background(if (ok) OkGreen else WarnRed, CircleShape))
}

/**
 * RulesScreen shows the common rules card, the search and filter bar, then either an empty-state
 * message or the filtered rule cards.
 */
@Composable
internal fun RulesScreen(
    rules: List<KeywordRule>,
    onCreate: () -> Unit,
    onToggle: (KeywordRule) -> Unit,
    onEdit: (KeywordRule) -> Unit,
    onAddBuiltIn: () -> Unit,
) {
    // Saveable state keeps the search text and filter choice across configuration changes.
    var searchText by rememberSaveable { mutableStateOf("") }
    var filterIndex by rememberSaveable { mutableIntStateOf(0) } // 0=全部, 1=已开启, 2=已关闭

    // A rule is kept when it passes the filter (0 keeps all, 1 only enabled, 2 only disabled) and
    // the search, which matches the trimmed text case-insensitively against the name or any
    // keyword. A blank search keeps everything. Kept rules are sorted with enabled first, then
    // rules whose id starts with "preset_" before others. Example: custom enabled A, preset
    // enabled B and preset disabled C sort as B, A, C.
    val visibleRules = rules.filter { rule ->
        (filterIndex == 0 ||
                (filterIndex == 1 && rule.enabled) ||
                (filterIndex == 2 && !rule.enabled)) &&
                (searchText.isBlank() ||
                        (listOf(rule.name) + rule.keywords).any {
                            // The search text is trimmed for matching, so " loan " matches a
                            // keyword "Loan". The blank check above uses the untrimmed text, but
                            // whitespace-only text is blank anyway.
                            it.contains(searchText.trim(), ignoreCase = true)
                        })
    }.sortedWith(compareByDescending<KeywordRule> { it.enabled }.thenBy { !it.id.startsWith("preset_") })

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 24.dp),
    ) {
        // This card uses the unfiltered, unsorted rule list. With no rules it offers the one-tap
        // built-in rules button. Otherwise it lists the first three rules in their given order.
        item {
            SectionTitle("进阶防护")
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("常见的规则", fontWeight = FontWeight.Bold)
                    if (rules.isEmpty()) {
                        Text("暂时由默认内置规则兜底，可点击一键开启预设关键词")
                        Button(onClick = onAddBuiltIn, modifier = Modifier.fillMaxWidth()) {
                            Text("一键开启预设关键词匹配规则")
                        }
                    } else {
                        // Each line shows on/off, the name, then the keywords joined with "、".
                        // When they join to blank it falls back to the app label, and then to
                        // "自定义规则".
                        rules.take(3).forEach { rule ->
                            Text(
                                "${if (rule.enabled) "开" else "关"}  ${rule.name}：${rule.keywords.joinToString("、").ifBlank { rule.appLabel.ifBlank { "自定义规则" } }}",
                                color = if (rule.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            )
                        }
                        // The hint describes the two buttons on each rule card below.
                        Text(
                            "按钮：点“变”进入规则变动，点“开开/关关”直接切换；新规则默认开启。",
                            color = Color.Gray,
                        )
                    }
                }
            }
        }

        // 过滤栏：搜索 + 箭头筛选
        item {
            Spacer(Modifier.height(8.dp))
            // Plain remember inside the item, so the menu's open state is not saved and resets if
            // this item leaves composition.
            var filterExpanded by remember { mutableStateOf(false) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each keystroke updates searchText, which recomputes visibleRules on the next
                // recomposition.
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    label = { Text("搜索关键词") },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                )

                Box {
                    Button(onClick = { filterExpanded = true }) {
                        Text("筛选")
                        Icon(
                            Icons.Filled.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    // The menu stays open until an entry is picked or it is dismissed. Each entry
                    // sets the filter index and closes the menu.
                    DropdownMenu(
                        expanded = filterExpanded,
                        onDismissRequest = { filterExpanded = false },
                    ) {
                        DropdownMenuItem(text = { Text("全部") }, onClick = { filterIndex = 0; filterExpanded = false })
                        DropdownMenuItem(text = { Text("已开启") }, onClick = { filterIndex = 1; filterExpanded = false })
                        DropdownMenuItem(text = { Text("已关闭") }, onClick = { filterIndex = 2; filterExpanded = false })
                    }
                }

                Button(onClick = onCreate) { Text("新建") }
            }
        }

        // An empty rule list gets the built-in fallback explanation. A non-empty list with nothing
        // visible gets a message chosen by whether a search or a non-zero filter is active.
        // Otherwise the cards are shown.
        if (rules.isEmpty()) {
            item {
                Text(
                    "还没有规则。未开启任何规则时，高危诈骗词汇与融资涉嫌类将由默认内置规则兜底；API 匹配命中和内置关键词之间没有重复关键词校验。",
                    color = Color.Gray,
                    modifier = Modifier.padding(vertical = 20.dp),
                )
            }
        } else if (visibleRules.isEmpty()) {
            item {
                Text(
                    if (searchText.isBlank() && filterIndex == 0)
                        "暂无符合条件的规则，可点击\"新建\"创建。"
                    else
                        "没有找到匹配的规则，尝试更换搜索词或筛选条件。",
                    color = Color.Gray,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }
        } else {
            // Items are keyed by rule id, so ids must be unique as LazyColumn requires. Each
            // card's local enabled flag, remembered per id, follows its rule when sorting moves
            // it. The flag starts from rule.enabled and is then changed only by this card's
            // toggle.
            items(visibleRules, key = { it.id }) { rule ->
                var currentEnabled by remember(rule.id) { mutableStateOf(rule.enabled) }
                // The green border tracks the local flag, so it changes as soon as the toggle is
                // pressed.
                Card(Modifier.fillMaxWidth(), border = if (currentEnabled) BorderStroke(1.dp, OkGreen) else null) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A blank name shows as "未命名规则". Tapping the name opens the editor like
                        // the "变" button does, passing a copy that carries the local enabled
                        // state.
                        Text(
                            rule.name.ifBlank { "未命名规则" },
                            fontWeight = FontWeight.Bold,
                            color = if (currentEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.clickable { onEdit(rule.copy(enabled = currentEnabled)) },
                        )
                        // Keywords that join to blank show "未设置". A blank app label shows
                        // "任意应用或包名".
                        Text("关键词：${rule.keywords.joinToString("、").ifBlank { "未设置" }}")
                        Text("应用/包名：${rule.appLabel.ifBlank { "任意应用或包名" }}")
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Button(onClick = { onEdit(rule.copy(enabled = currentEnabled)) }) { Text("变") }
                            // The toggle flips the local flag first, then reports a copy with the
                            // new value. The card updates without waiting for a new rules list
                            // from the caller.
                            Button(
                                onClick = {
                                    currentEnabled = !currentEnabled
                                    onToggle(rule.copy(enabled = currentEnabled))
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (currentEnabled) OkGreen else WarnRed,
                                ),
                            ) { Text(if (currentEnabled) "开" else "关") }
                        }
                    }
                }
            }
        }
        // Bottom spacer gives the last rule card room to scroll clear of anything drawn over the
        // bottom of the list.
        item {
            Spacer(Modifier.height(70.dp))
        }
    }
}
