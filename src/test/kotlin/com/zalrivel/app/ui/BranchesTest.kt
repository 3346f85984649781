/*
 * Tests two composables directly, without MainActivity: HealthCardContent's headline and
 * RulesScreen's order, filter and search. The Host rule registers ComponentActivity with the
 * shadow package manager so that createComposeRule can launch it. In the headline test, key(tick)
 * rebuilds the card on every step, so conditions held outside Compose state are read again. These
 * include notification access, listener state and whether the service is running.
 */
package com.zalrivel.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.keepalive.KeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class BranchesTest {
    /** createComposeRule hosts the content in a ComponentActivity, which the manifest lacks. */
    @get:Rule(order = 0) val host = Host {
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun headlineTakesTheFirstFailingConditionInOrder() {
        var tick by mutableIntStateOf(0)
        var master by mutableStateOf(false)
        var remaining by mutableIntStateOf(0)
        var passed by mutableStateOf(false)
        // tick must be bumped for the key to change and the card to be rebuilt.
        compose.setContent { key(tick) { HealthCardContent(master, remaining, passed, 1, emptyList(), host.app) {} } }
        // Applies one change on the UI thread, forces the rebuild, then expects the given
        // headline.
        fun expect(headline: String, change: () -> Unit) {
            compose.runOnIdle { change(); tick++ }
            compose.onNodeWithText(headline).assertExists()
        }
        // Creating this service is what makes the card see the background service as running.
        val service = Robolectric.buildService(KeepAliveService::class.java)
        try {
            // Each step clears the condition the previous headline named. The order shows the
            // priority: master switch, quota, notification access, listener connection, background
            // service, then passed checks.
            expect("守护已暂停") {}
            expect("提醒次数已用完") { master = true }
            expect("需要通知授权") { remaining = 1 }
            expect("等待监听连接") { host.grantNotificationAccess() }
            expect("后台服务未运行") { SmsPipeline.onListenerStateChanged(true) }
            expect("还需完成设置") { service.create() }
            expect("守护已就绪") { passed = true }
        } finally {
            service.destroy()
        }
    }

    @Test
    fun rulesSortFilterAndSearch() {
        fun rule(id: String, name: String, on: Boolean, vararg kw: String) = KeywordRule(id, name, AlertLevel.URGENT, kw.toList(), enabled = on)
        val rules = listOf(
            rule("u1", "自定义关", false, "VIP"),
            rule("preset_1", "预设关", false, "停电"),
            rule("u2", "自定义开", true, "快递"),
            rule("preset_2", "预设开", true, "vip 专享"),
        )
        compose.setContent { RulesScreen(rules, {}, {}, {}, {}) }
        val names = rules.map { it.name }
        fun shown() = compose.texts().filter { it in names }
        // Default order puts enabled rules first, and within each group preset_ ids come before
        // custom ones.
        assertEquals(listOf("预设开", "自定义开", "预设关", "自定义关"), shown())

        compose.onNodeWithText("筛选").performClick()
        compose.onNodeWithText("已关闭").performClick()
        assertEquals(listOf("预设关", "自定义关"), shown())
        // Leading spaces are trimmed and keywords match case-insensitively. Under the closed
        // filter only VIP hits, and under 全部 "vip 专享" hits as well.
        compose.onNodeWithText("搜索关键词").performTextInput("  vip")
        assertEquals(listOf("自定义关"), shown())

        compose.onNodeWithText("筛选").performClick()
        compose.onNodeWithText("全部").performClick()
        assertEquals(listOf("预设开", "自定义关"), shown())
        // Search also matches rule names, not just keywords.
        compose.onNodeWithText("搜索关键词").performTextReplacement("自定义")
        assertEquals(listOf("自定义开", "自定义关"), shown())
        compose.onNodeWithText("搜索关键词").performTextReplacement("无此词")
        compose.onNodeWithText("没有找到匹配的规则，尝试更换搜索词或筛选条件。").assertExists()
    }
}
