/*
 * Tests the templates tab: listing, search, the enabled filter, toggling, the edit and new dialogs
 * with keyword validation, restoring presets, and deletion. Each assertion reads the store through
 * Host, and cards() matches on-screen texts against current rule names, so the list order and
 * contents are compared with the stored rules. A rule created in the UI is also passed through
 * SmsPipeline to show it takes effect.
 */
package com.zalrivel.app.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class RulesScreenTest {
    /**
     * The setup lambda grants POST_NOTIFICATIONS on the application shadow before the activity
     * starts.
     */
    @get:Rule(order = 0) val host = Host { shadowOf(it).grantPermissions(POST_NOTIFICATIONS) }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read reflects the store after the latest UI action.
     */
    private val names get() = host.store.getRules().map { it.name }.toSet()
    private fun cards() = compose.texts().filter { it in names }
    /**
     * single() throws unless exactly one rule has that name.
     */
    private fun rule(name: String) = host.store.getRules().single { it.name == name }

    @Before
    fun openRules() {
        compose.onNodeWithText("模板").performClick()
    }

    @Test
    fun listSearchFilterAndToggle() {
        val enabled = host.store.getRules().filter { it.enabled }.map { it.name }
        // Enabled rules are expected to be listed first, in store order.
        assertEquals(enabled, cards().take(enabled.size))

        compose.onNodeWithText("搜索关键词").performTextInput("盗刷")
        assertEquals(listOf("银行卡疑似盗刷"), cards())
        compose.onNodeWithText("搜索关键词").performTextReplacement("")

        // The first on-switch belongs to the first card, which the check above showed is
        // enabled[0].
        compose.onAllNodesWithText("开")[0].performClick()
        assertFalse(rule(enabled[0]).enabled)
        compose.onNodeWithText("筛选").performClick()
        compose.onNodeWithText("已开启").performClick()
        assertEquals(enabled.drop(1), cards())
        // Filtering only changes what is shown, so the rule stays disabled.
        assertFalse(rule(enabled[0]).enabled)
    }

    @Test
    fun editOpensFromButtonAndNameAndNewIsEmpty() {
        compose.onAllNodesWithText("变")[0].performClick()
        compose.onNodeWithText("编辑提醒模板").assertIsDisplayed()
        compose.onNodeWithText("取消").performClick()
        // Tapping a card's name opens the same edit dialog as its edit button.
        compose.onAllNodesWithText(cards()[1])[0].performClick()
        compose.onNodeWithText("编辑提醒模板").assertIsDisplayed()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("新建").performClick()
        compose.onNodeWithText("新建提醒模板").assertIsDisplayed()
        // With empty keywords, the new-rule dialog shows the validation message straight away.
        compose.onNodeWithText("关键词不能为空，也不能是纯数字").assertIsDisplayed()
    }

    @Test
    fun emptyStoreOffersPresetsAgain() {
        compose.runOnIdle { host.store.saveRules(emptyList()) }
        compose.onNodeWithText("一键开启预设关键词匹配规则").performClick()
        // The preset button restores the full set of 100 preset rules.
        assertEquals(100, host.store.getRules().size)
        compose.onNodeWithText(cards().first()).assertIsDisplayed()
    }

    @Test
    fun newRuleIsSavedAndMatchedByThePipeline() {
        compose.onNodeWithText("新建").performClick()
        compose.onNodeWithText("自定义提醒名称").performTextInput("快递")
        // Choosing "普通通知" sets the level to NORMAL.
        compose.onNodeWithText("普通通知").performClick()
        compose.onNodeWithText("关键词").performTextInput("快递, 取件")
        compose.onNodeWithText("保存").performClick()

        val saved = rule("快递")
        assertEquals(listOf("快递", "取件"), saved.keywords)
        assertEquals(AlertLevel.NORMAL, saved.level)
        assertTrue(saved.enabled)
        // Calls the pipeline directly; the message contains the new keyword, so it produces a
        // NORMAL record named after the rule and requests a normal notification.
        SmsPipeline.handle(host.app, "direct", "10086", "您的快递已到驿站")
        assertEquals("normal_requested", host.store.notification_status)
        assertEquals(AlertLevel.NORMAL to "快递", host.store.getRecords().single().let { it.level to it.ruleName })
    }

    @Test
    fun emptyOrNumericKeywordsBlockSaving() {
        compose.onNodeWithText("新建").performClick()
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("关键词").performTextInput("12345")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("关键词不能为空，也不能是纯数字").assertIsDisplayed()
    }

    @Test
    fun keywordsSplitOnCommasAndLinesTrimmedOnceEach() {
        compose.onNodeWithText("新建").performClick()
        // The input mixes a full-width comma, a newline and an ASCII comma, with spaces around
        // entries; after trimming, the repeated "快递" is kept once, which leaves 3 keywords in
        // first-seen order.
        compose.onNodeWithText("关键词").performTextInput(" 快递，取件\n快递 , 驿站 ")
        compose.onNodeWithText("已识别 3 个关键词").assertIsDisplayed()
        compose.onNodeWithText("保存").performClick()
        // A new rule is expected at the end of the list; with no name typed, the name comes out as
        // the first two keywords joined with "、".
        val saved = host.store.getRules().last()
        assertEquals("快递、取件" to listOf("快递", "取件", "驿站"), saved.name to saved.keywords)

        compose.onNodeWithText("新建").performClick()
        // "12 345" has an inner space yet still counts as numeric and blocks saving.
        compose.onNodeWithText("关键词").performTextInput("快递, 12 345")
        compose.onNodeWithText("保存").assertIsNotEnabled()
    }

    @Test
    fun editKeepsIdAndEnabled() {
        val before = rule("银行卡疑似盗刷")
        // Searching first leaves exactly one edit button, which onNodeWithText needs.
        compose.onNodeWithText("搜索关键词").performTextInput("盗刷")
        compose.onNodeWithText("变").performClick()
        compose.onNodeWithText("自定义提醒名称").performTextReplacement("盗刷提醒")
        compose.onNodeWithText("保存").assertIsEnabled().performClick()
        val after = rule("盗刷提醒")
        // Renaming keeps the id and enabled flag, and the count stays at 100, so the edit replaced
        // the rule rather than adding one.
        assertEquals(before.id to before.enabled, after.id to after.enabled)
        assertEquals(100, host.store.getRules().size)
    }

    @Test
    fun deleteAsksThenRemoves() {
        val victim = cards().first()
        compose.onAllNodesWithText("变")[0].performClick()
        // The delete button sits below the fold in the dialog, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("删除该提醒模板").performScrollTo().performClick()
        compose.onNodeWithText("删除该提醒模板？").assertIsDisplayed()
        // The confirmation step must not remove the rule before "删除" is tapped.
        assertTrue(victim in names)
        compose.onNodeWithText("删除").performClick()
        assertFalse(victim in names)
        assertEquals(emptyList<String>(), cards().filter { it == victim })
    }
}
