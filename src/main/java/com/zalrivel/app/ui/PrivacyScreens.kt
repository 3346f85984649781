/*
 * Renders the privacy notice as Compose UI in two places: a first-run consent screen and a policy
 * screen opened later. Both reuse one composable that lays out the notice from a fixed list of
 * title/body pairs, so editing that list changes the text on both screens. Neither screen saves
 * anything. They only report choices through callbacks and leave saving and navigation to the
 * caller.
 */
package com.zalrivel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Emits bare Text nodes with no container of its own, so vertical stacking and spacing come from
 * the caller's Column. Both callers wrap it in a scrolling Column with 16 dp gaps.
 */
@Composable
private fun PrivacyText() {
    Text("短信守护隐私说明", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    // The version header is hardcoded text, separate from the section list below, so it must be
    // edited by hand whenever the sections change.
    Text("版本 3 · 生效日期：2026年10月24日", style = MaterialTheme.typography.bodySmall)
    // Each Pair is destructured into a heading and a body, and list order is display order. An
    // empty list would leave only the two header lines.
    listOf(
        "运营主体与联系" to "短信守护由示例运营方提供。隐私、删除数据及使用问题，请联系 support@mail.example。当前为 Android 测试版。",
        "我们处理什么信息" to "经你同意并授予通知访问权限后，系统会向通知监听服务投递通知。App 先按来源筛选短信应用，再提取发件人、通知正文和消息时间，用于本机关键词匹配、去重与提醒。你还可独立开启“直接接收新短信”，另行同意并授予 RECEIVE_SMS 后，App 接收系统新短信广播并在本机处理发件人和完整正文；不读取历史短信数据库，不申请 READ_SMS 或 SEND_SMS，不成为默认短信应用。直收可用时优先使用，通知通道不重复提醒。",
        "本机存储与保留" to "自定义规则、发件人条件、设置、命中消息的发件人和正文、提醒时间、匹配结果、去重标记、隐私同意版本，新短信直收开关、通知回调次数和诊断状态与时间，以及提醒余额和每日分享奖励信息存于应用私有目录。历史最多保留500条，超出后淘汰旧记录；设置与规则保留至你修改或删除。相关偏好文件已从系统云备份和设备迁移中排除。",
        "权限与选择" to "RECEIVE_SMS 仅用于你独立开启的新短信直接接收通道，默认关闭。拒绝或撤销该权限后沿用通知监听；可在守护页关闭直收，撤回隐私同意也会关闭。通知访问用于识别短信应用通知；通知权限用于显示提醒和运行状态；震动、唤醒和前台服务用于强提醒与后台运行；全屏提醒、免打扰访问和忽略电池优化属于按需设置。拒绝这些权限可能影响对应功能。仅同意本说明不会自动授予系统权限，你可以在系统设置中撤销。",
        "提醒额度与分享" to "首次提供10次提醒，普通与强提醒共用余额。通过系统分享选择其他应用，每次可增加1次，每天最多3次；系统无法核验最终是否发送成功。分享仅发送固定应用介绍与下载页链接，不包含短信正文或提醒历史。为防止重复领奖，本机保存一次性分享令牌和创建时间，令牌10分钟失效。接收分享的应用按其自身规则处理你主动发送的内容。",
        "网络、第三方与广告" to "App 已申请联网及网络状态权限，仅在你独立开启“匿名使用统计”后，通过HTTPS向示例运营方自有服务器 stats.example 发送使用事件。统计默认关闭，拒绝不影响提醒功能；不接入第三方统计或广告SDK。Android/AndroidX等基础运行库用于本机功能。外部下载页由浏览器打开，沿用站点访问统计，详见网页的访问统计说明。未来新增广告或其他用途时将重新告知。",
        "可选使用统计范围" to "开启后上传随机安装标识、随机事件编号、事件时间、App版本、测试或正式版标记、Android系统版本号、品牌类别、守护开关及监听连接状态、已开启模板数量，以及首次激活、每日打开、状态变化、普通提醒发出、强提醒进入前台、提醒发送失败、额度不足和分享奖励事件。不上传短信正文、发件人、关键词、模板名称、设备序列号、IMEI、OAID、广告ID、位置或联系人。随机标识按本次安装生成，不用于跨App识别；重装可能产生新标识，不能当作准确人数。",
        "统计保留与关闭" to "本机待上传事件最多200条、最长7天，离线后有网络时重试。服务器事件及随机标识最长保留90天，持续活跃标识的首次激活日保留至最后活动后90天；去标识聚合数据用于查看活跃与留存。统计接口不写访问日志，不持久化IP或完整设备型号；IP仅临时在内存中用于限速，传输本身仍会经过网络服务。关闭统计会停止后续采集和发送、清空本机待上传队列；已开始的请求可能无法撤回，已上传数据按上述期限处理。可复制统计编号并联系邮箱要求查询或删除。未提供编号时可能无法识别对应匿名记录。",
        "删除、撤回与退出" to "你可以在模板页修改或删除规则，在记录页清空提醒历史。撤回同意将停止通知与新短信内容处理、关闭直收、停止守护和提醒，并清除待领奖分享令牌，已有本机数据仍保留。若需立即删除全部本机数据，请使用系统应用详情中的清除存储或卸载；这也会清除规则、记录与余额，且无法恢复。系统通知访问和短信接收权限可在系统设置另行关闭。",
        "使用边界与未成年人" to "关键词匹配可能误报或漏报，系统省电、隐藏通知内容和后台清理可能中断提醒，请以原始通知为准。本工具面向具备独立操作能力的使用者；未成年人应在监护人指导下使用。请勿在规则或反馈中提供无关个人敏感信息。",
        "说明更新" to "本说明发生实质变更时会提升政策版本，并在启用新增处理用途前重新展示告知。公司及联系方式、权限用途和数据保留范围以当前说明为准。",
    ).forEach { (title, body) ->
        Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun PrivacyConsentScreen(onAccept: (Boolean) -> Unit, onExit: () -> Unit) {
    // Starts unchecked so the analytics opt-in is off unless the user ticks it. Plain remember
    // keeps it across recomposition but not across activity recreation such as rotation, where it
    // resets to false.
    var analyticsEnabled by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding().padding(24.dp)) {
            // weight(1f) gives the scrolling notice only the height left after the checkbox and
            // buttons. Without it, the scroll column would take all the remaining height and the
            // accept and exit controls would get no space.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("欢迎使用短信守护", style = MaterialTheme.typography.headlineMedium)
                Text("请先阅读以下说明。未同意前，不启动守护、不处理通知内容，也不请求通知权限。")
                PrivacyText()
                Spacer(Modifier.height(16.dp))
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(analyticsEnabled, { analyticsEnabled = it })
                Text("可选：匿名使用统计（默认关闭，不影响提醒）", style = MaterialTheme.typography.bodySmall)
            }
            // Reads the checkbox value at tap time, so accepting with the box unticked reports
            // false.
            Button({ onAccept(analyticsEnabled) }, Modifier.fillMaxWidth()) { Text("同意并继续") }
            TextButton(onExit, Modifier.fillMaxWidth()) { Text("不同意并退出") }
        }
    }
}

/**
 * The switch is stateless here: it shows analyticsEnabled as passed in and only reports toggles.
 * The caller must feed the new value back, or the switch will not move.
 */
@Composable
fun PrivacyPolicyScreen(onClose: () -> Unit, onWithdraw: () -> Unit, analyticsEnabled: Boolean, onAnalyticsChange: (Boolean) -> Unit, analyticsId: String) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding().padding(24.dp)) {
            TextButton(onClose) { Text("返回") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(analyticsEnabled, onAnalyticsChange)
                Spacer(Modifier.width(12.dp))
                Text("匿名使用统计（可选）")
            }
            // The copy button appears only when analyticsId has non-whitespace content.
            if (analyticsId.isNotBlank()) {
                val clipboard = LocalClipboardManager.current
                // Copies the id as an unstyled AnnotatedString, and this code shows no
                // confirmation afterwards.
                TextButton({ clipboard.setText(AnnotatedString(analyticsId)) }) { Text("复制统计编号") }
            }
            // Uses the same weighted scroll column as the consent screen, so the withdraw button
            // stays visible below the notice.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                PrivacyText()
                Spacer(Modifier.height(24.dp))
            }
            Spacer(Modifier.height(12.dp))
            // Only invokes onWithdraw; clearing consent and leaving the screen are up to the
            // caller.
            OutlinedButton(onWithdraw, Modifier.fillMaxWidth()) { Text("撤回同意并退出") }
        }
    }
}
