/*
 * Tests the matching and storage rules beneath the pipeline. It covers KeywordMatcher's
 * normalisation of keywords, bodies and sender patterns and its choice among several hits,
 * MessageFingerprint's dedup key, and RuleStore's persistence of the dedup map, the alert quota,
 * the records and the rules. Each test starts from freshStore so no state carries over.
 * reloadStore drops the cached instance, which proves that values are read back from
 * SharedPreferences and not held only in memory. The rule helper uses the id as the rule name too.
 */
package com.zalrivel.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.KeywordMatcher
import com.zalrivel.app.core.MessageFingerprint
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.AlertLevel.IGNORE
import com.zalrivel.app.data.AlertLevel.NORMAL
import com.zalrivel.app.data.AlertLevel.URGENT
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.MatchResult
import com.zalrivel.app.data.RuleStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private lateinit var store: RuleStore

    @Before
    fun setUp() {
        store = freshStore()
    }

    private fun rule(id: String, level: AlertLevel, vararg keywords: String, sender: String? = null, enabled: Boolean = true) =
        KeywordRule(id, id, level, keywords.toList(), sender, enabled)

    /**
     * Returns the keyword that matched, or null when nothing did.
     */
    private fun hit(keyword: String, body: String) = KeywordMatcher.match(listOf(rule("r", NORMAL, keyword)), "10086", body).matchedKeyword

    /**
     * The body always contains the keyword, so only the sender pattern decides the result.
     */
    private fun fromSender(pattern: String, sender: String) =
        KeywordMatcher.match(listOf(rule("r", NORMAL, "停电", sender = pattern)), sender, "明天停电").shouldAlert

    @Test
    fun keywordsMatchAcrossWidthPunctuationCaseAndSpacing() {
        // Full-width letters match lowercase ASCII, and the reported keyword is the one written in
        // the rule, not the matched text.
        assertEquals("ＶＩＰ到期", hit("ＶＩＰ到期", "您的vip到期了"))
        // Brackets, curly quotes and typographic apostrophes in the body compare equal to their
        // ASCII forms in the keyword.
        assertEquals("[通知]", hit("[通知]", "【通知】明天停水"))
        assertEquals("\"停水\"", hit("\"停水\"", "“停水”通知"))
        assertEquals("don't", hit("don't", "Please don’t reply"))
        assertEquals("逾 期", hit("逾 期", "您已逾期"))
        assertEquals("欠费", hit("欠费", "您已欠　费"))
        assertEquals(null, hit("停电", "明天停水"))
    }

    @Test
    fun blankAndPureNumberKeywordsNeverMatch() {
        // Keywords that are all digits after folding, even full-width digits split by a space,
        // never match, and a blank keyword never matches either. The whole rule therefore yields
        // MatchResult.IGNORED although the body contains 123456.
        assertEquals(MatchResult.IGNORED, KeywordMatcher.match(listOf(rule("r", URGENT, "123456", "１２３ ４５６", " ")), "1", "验证码123456"))
        assertTrue(KeywordMatcher.isPureNumber("１２３ ４５６"))
        assertFalse(KeywordMatcher.isPureNumber("12a"))
    }

    @Test
    fun senderPatternsMatchPhonesByNumberAndNamesByPart() {
        // Phone patterns match regardless of spaces and a +86 or 0086 prefix. A full number must
        // not be extended by an extra digit, while the short code 10655 matches 1065588 as a
        // leading part.
        assertTrue(fromSender("+86 138 0013 8000", "13800138000"))
        assertTrue(fromSender("13800138000", "008613800138000"))
        assertFalse(fromSender("13800138000", "138001380001"))
        assertTrue(fromSender("10655", "1065588"))
        assertFalse(fromSender("10655", "1065688"))
        // Name patterns match as parts of the sender, case- and width-insensitive. A pattern of
        // only punctuation matches nothing, and * matches any sender.
        assertTrue(fromSender("招商", "招商银行"))
        assertTrue(fromSender("ICBC", "ｉｃｂｃ95588"))
        assertFalse(fromSender("()", "10086"))
        assertTrue(fromSender("*", "任何人"))
    }

    @Test
    fun highestLevelWinsAndEarlierRuleBreaksTies() {
        val rules = listOf(
            rule("normal", NORMAL, "停车"), rule("off", URGENT, "停车", enabled = false),
            rule("first", URGENT, "立即"), rule("second", URGENT, "停车"), rule("ignore", IGNORE, "停车"),
        )
        // URGENT outranks NORMAL, and the disabled URGENT rule is skipped. Among the enabled
        // URGENT hits, "first" wins because it comes earlier in the list, even though "second"
        // also hits.
        val best = KeywordMatcher.match(rules, "10086", "请立即停车")
        assertEquals(listOf<Any?>(URGENT, "first", "立即"), listOf(best.level, best.ruleId, best.matchedKeyword))
        val ignored = KeywordMatcher.match(rules.takeLast(1), "10086", "请立即停车")
        // A hit on an IGNORE rule still sets shouldAlert, so callers must check the level
        // separately.
        assertTrue(ignored.level == IGNORE && ignored.shouldAlert)
        // A body that no rule hits returns the shared IGNORED result.
        assertEquals(MatchResult.IGNORED, KeywordMatcher.match(rules, "10086", "无关"))
    }

    @Test
    fun fingerprintIgnoresPhoneFormattingCaseAndLineEndings() {
        val key = MessageFingerprint.key("13800138000", "第一行\n第二行")
        // CRLF line endings, trailing and leading whitespace, spaces in the number and country
        // prefixes are all folded before the key is built.
        assertEquals(key, MessageFingerprint.key("+86 138 0013 8000", "第一行\r\n第二行 "))
        assertEquals(key, MessageFingerprint.key("008613800138000", " 第一行\n第二行"))
        assertEquals(MessageFingerprint.key("ICBC", "x"), MessageFingerprint.key("ｉｃｂｃ ", "x"))
        assertNotEquals(key, MessageFingerprint.key("13800138001", "第一行\n第二行"))
        // The key keeps sender and body apart, so moving a character across the boundary changes
        // it.
        assertNotEquals(MessageFingerprint.key("ab", "c"), MessageFingerprint.key("a", "bc"))
    }

    @Test
    fun dedupWindowCountsFromProcessingAndSurvivesReload() {
        // Marks the message under the +86 form, so the later lookups under the bare number also
        // test sender folding.
        store.markProcessed("+8613800138000", "body")
        val prefs = ctx.getSharedPreferences("sms_guard_prefs", 0)
        val seen = JSONObject(prefs.getString("message_dedup", "{}")!!)
            .put(MessageFingerprint.key("10086", "old"), System.currentTimeMillis() - 200_000)
        prefs.edit().putString("message_dedup", seen.toString()).commit()
        store = reloadStore()

        // The window is given in seconds and counted from the time of processing. A window of 0
        // turns the check off, and the 200 s old entry falls outside 120 but inside 300.
        assertTrue(store.isDuplicate("13800138000", "body", 120))
        assertFalse(store.isDuplicate("13800138000", "body", 0))
        assertFalse(store.isDuplicate("13800138000", "other", 120))
        assertFalse(store.isDuplicate("10086", "old", 120))
        assertTrue(store.isDuplicate("10086", "old", 300))
    }

    @Test
    fun quotaDropsOnlyForDispatchedAlerts() {
        // A dispatch whose block returns false spends nothing.
        assertFalse(store.tryDispatchAlert { false })
        assertEquals(10, store.alert_remaining_cnt)
        repeat(10) { assertTrue(store.tryDispatchAlert { true }) }
        var called = false
        // Once the quota is 0 the block is not even called, and the zero survives a reload.
        assertFalse(store.tryDispatchAlert { called = true; true })
        assertFalse(called)
        assertEquals(0, reloadStore().alert_remaining_cnt)
    }

    @Test
    fun recordsRoundTripNewestFirstCappedAt500() {
        (1..500).forEach { store.addRecord(AlertRecord(it.toLong(), "s$it", "b$it", NORMAL, null, null)) }
        val newest = AlertRecord(501, "10086", "正文", URGENT, "关键词", "规则")
        store.addRecord(newest)

        val records = reloadStore().getRecords()
        assertEquals(500, records.size)
        assertEquals(newest, records.first())
        assertEquals(AlertRecord(2, "s2", "b2", NORMAL, null, null), records.last())
    }

    @Test
    fun rulesRoundTripAndDefaultToPresets() {
        // A fresh store returns the default presets in their order.
        assertEquals(RuleStore.defaultRules().map { it.id }, store.getRules().map { it.id })
        val mine = listOf(
            KeywordRule("a", "快递", NORMAL, listOf("快递", "驿站"), "95338", false, 300, false, "备注"),
            rule("b", IGNORE, "广告"),
        )
        store.saveRules(mine)
        assertEquals(mine, reloadStore().getRules())
    }
}
