/*
 * Checks the records tab as a UI test: it starts empty, records added to the store while the tab
 * is open appear grouped under day headers with the newest first, and clearing all of them needs a
 * confirmation step. Records go straight into the store on the UI thread, and the test then
 * compares the on-screen texts against the expected order.
 */
package com.zalrivel.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.KeywordMatcher
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.AlertRecord
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class HistoryScreenTest {
    /**
     * Order 0 makes Host reset the store before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun at(day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(2026, Calendar.MARCH, day, hour, minute, 0) }.timeInMillis

    @Test
    fun recordsByDayNewestFirstThenClearAll() {
        compose.onNodeWithText("记录").performClick()
        compose.onNodeWithText("暂无记录").assertIsDisplayed()
        // Back from the background, then messages arrive while the list is open.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The body has a line break and indented text so the list shows the preview form; the
        // expected value comes from KeywordMatcher.preview, so the test does not fix that format
        // itself.
        val body = "您尾号1234的卡\n  检测到疑似盗刷，请立即核实"
        compose.runOnIdle {
            // An empty sender and null keyword and rule name are expected to show as "未知发件人" and
            // "无".
            host.store.addRecord(AlertRecord(at(1, 23, 50), "", "旧消息", AlertLevel.IGNORE, null, null))
            host.store.addRecord(AlertRecord(at(2, 9, 15), "10086", "快递已到", AlertLevel.NORMAL, "快递", "快递"))
            host.store.addRecord(AlertRecord(at(2, 18, 30), "95588", body, AlertLevel.URGENT, "疑似盗刷", "银行卡疑似盗刷"))
        }
        // Filtering the screen texts down to the expected entries checks their relative order
        // while ignoring any other labels; the later day comes first, and 18:30 sits above 09:15
        // within that day.
        val shown = compose.texts()
        val expected = listOf(
            "2026年03月02日",
            "18:30", "95588", "紧急", KeywordMatcher.preview(body), "关键词：疑似盗刷 · 规则：银行卡疑似盗刷",
            "09:15", "10086", "普通", "快递已到", "关键词：快递 · 规则：快递",
            "2026年03月01日",
            "23:50", "未知发件人", "仅记录", "旧消息", "关键词：无 · 规则：无",
        )
        assertEquals(expected, shown.filter { it in expected })

        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("清空全部记录？").assertIsDisplayed()
        // Opening the confirmation dialog alone must not delete anything, so all three records are
        // still present.
        assertEquals(3, host.store.getRecords().size)
        compose.onNodeWithText("全部清空").performClick()
        compose.onNodeWithText("暂无记录").assertIsDisplayed()
        assertEquals(emptyList<AlertRecord>(), host.store.getRecords())
    }
}
