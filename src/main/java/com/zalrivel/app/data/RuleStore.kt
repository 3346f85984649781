/*
 * Stores keyword rules, alert history, privacy consent, the alert quota with its daily share
 * rewards, a message de-dup table and global settings, all in one private SharedPreferences file
 * through a single process-wide instance from get. Rules and records are JSON strings that each
 * call reads, changes and writes back whole. The de-dup table is loaded into memory once, at
 * construction, and written back after every markProcessed. Consent gates analytics, direct SMS,
 * alert dispatch and share rewards. A share reward needs beginShare, then rewardShare or
 * cancelShare with the same token, and holds only one pending token at a time.
 */
package com.zalrivel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.zalrivel.app.core.MessageFingerprint
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 基于 SharedPreferences 的规则、提醒记录与全局设置存储。
 *
 * 规则与记录以 JSON 字符串存放。
 */
class RuleStore private constructor(context: Context) {

    /**
     * The application context is used, so the singleton never keeps a shorter-lived context alive.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Fingerprint key to the millisecond time it was last processed; later calls read this copy,
     * not prefs.
     */
    private val dedup: MutableMap<String, Long> = try {
        val value = JSONObject(prefs.getString(KEY_DEDUP, "{}") ?: "{}")
        // Invalid JSON or a value that is not a long throws, and the catch below falls back to an
        // empty table.
        value.keys().asSequence().associateWith(value::getLong).toMutableMap()
    } catch (_: Throwable) {
        mutableMapOf()
    }

    fun observe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unobserve(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Any stored policy version of 1 or more counts as consent; with the key missing the default 0
     * fails.
     */
    fun is_privacy_accepted(): Boolean =
        prefs.getInt(KEY_POLICY_VERSION, 0) >= MINIMUM_MONITORING_CONSENT_VERSION

    fun is_analytics_enabled(): Boolean =
        is_privacy_accepted() && prefs.getBoolean(KEY_ANALYTICS, false)

    fun set_analytics_enabled(value: Boolean) {
        // 同步写入：开关状态必须立刻提交。
        prefs.edit().putBoolean(KEY_ANALYTICS, value).commit()
    }

    /**
     * Direct SMS needs the current policy version (3), not just the minimum, so consent stored at
     * version 1 or 2 leaves it off.
     */
    fun is_direct_sms_enabled(): Boolean =
        is_privacy_accepted() &&
            prefs.getInt(KEY_POLICY_VERSION, 0) >= PRIVACY_POLICY_VERSION &&
            prefs.getBoolean(KEY_DIRECT_SMS, false)

    fun set_direct_sms_enabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_DIRECT_SMS, value).commit()
    }

    /**
     * 记录用户已接受当前版本的隐私政策。
     */
    @Synchronized
    fun acceptPrivacyPolicy(): Boolean =
        prefs.edit()
            .putInt(KEY_POLICY_VERSION, PRIVACY_POLICY_VERSION)
            .commit()

    /**
     * 撤销有效隐私政策接受状态，使所有现有授权目的恢复为 opt-in 默认关闭。
     */
    @Synchronized
    fun revokePrivacyPolicy(): Boolean =
        prefs.edit()
            .remove(KEY_POLICY_VERSION)
            .remove(KEY_PENDING_SHARE_TOKEN)
            .remove(KEY_PENDING_SHARE_AT)
            .remove(KEY_ANALYTICS)
            .remove(KEY_DIRECT_SMS)
            .commit()

    /**
     * 记录一次短信广播回调：累加回调次数并保存本次回调时间。
     */
    @Synchronized
    fun recordNotificationCallback() {
        // The count is read and written inside this synchronized method, so two callbacks through
        // this instance both get counted.
        prefs.edit()
            .putLong(KEY_CALLBACK_CNT, notification_callback_cnt + 1)
            .putLong(KEY_CALLBACK_TS, System.currentTimeMillis())
            .apply()
    }

    val notification_callback_cnt: Long
        get() = prefs.getLong(KEY_CALLBACK_CNT, 0L)

    val notification_callback_time_ms: Long
        get() = prefs.getLong(KEY_CALLBACK_TS, 0L)

    fun recordNotificationStatus(status: String) {
        prefs.edit()
            .putString(KEY_NOTIFICATION_STATUS, status)
            .putLong(KEY_NOTIFICATION_TS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns the not-received marker until recordNotificationStatus has stored a status.
     */
    val notification_status: String
        get() = prefs.getString(KEY_NOTIFICATION_STATUS, NOTIFICATION_NOT_RECEIVED) ?: NOTIFICATION_NOT_RECEIVED

    val notification_time_ms: Long
        get() = prefs.getLong(KEY_NOTIFICATION_TS, 0L)

    // —— 规则管理 ——

    fun getRules(): List<KeywordRule> =
        prefs.getString(KEY_RULES, null)
            ?.runCatching { parseRules(this) }
            ?.getOrElse { defaultRules() }
            ?: defaultRules()

    /**
     * apply writes in the background, so a read on this instance right after the save already sees
     * the new list.
     */
    fun saveRules(rules: List<KeywordRule>) {
        prefs.edit().putString(KEY_RULES, serializeRules(rules).toString()).apply()
    }

    /**
     * No id check is made, so an id already in the list is appended again.
     */
    fun addRule(rule: KeywordRule) = saveRules(getRules() + rule)

    /**
     * Every rule whose id matches is replaced; an unknown id leaves the list unchanged but still
     * saves it.
     */
    fun updateRule(rule: KeywordRule) =
        saveRules(getRules().map { if (it.id == rule.id) rule else it })

    fun deleteRule(id: String) = saveRules(getRules().filterNot { it.id == id })

    /** 将内置规则补充进已有规则集，用户自己创建且 ID 相同的项优先保留。 */
    fun addBuiltInRules() {
        // A missing key or unreadable JSON gives the built-in set here, so the first call stores
        // it.
        val current = getRules()
        val existingIds = current.map { it.id }.toSet()
        val missing = defaultRules().filterNot { it.id in existingIds }
        saveRules(current + missing)
    }

    fun newRuleId(): String = UUID.randomUUID().toString()

    // —— 提醒额度：默认 10 次；每天最多 3 次分享各奖励 1 次 ——

    val alert_remaining_cnt: Int
        get() = prefs.getInt(KEY_ALERT_REMAINING, 10).coerceAtLeast(0)

    /**
     * Always between 0 and 3, because the used count is clamped to that range.
     */
    val share_reward_remaining_cnt: Int
        get() = remainingShareRewards()

    /**
     * 串行化“检查 -> 分发 -> 持久化扣减”。分发失败不扣额度。
     */
    @Synchronized
    fun tryDispatchAlert(dispatch: () -> Boolean): Boolean {
        // The check and the decrement below sit in one synchronized call, so two callers cannot
        // both spend the last unit.
        if (!is_privacy_accepted() || alert_remaining_cnt <= 0) return false
        // The quota is read again after dispatch; with 1 left it writes 0, and it never goes
        // negative.
        if (!dispatch()) return false
        if (
            !prefs.edit()
                .putInt(KEY_ALERT_REMAINING, alert_remaining_cnt - 1)
                .commit()
        ) {
            // The alert has already gone out at this point, so true is still returned.
            Log.w("RuleStore", "提醒已发出，但额度持久化失败")
        }
        return true
    }

    private fun shareRewardsUsed(day: LocalDate): Int {
        // A missing or malformed date parses to null and counts as a fresh day.
        val rewardDay = runCatching {
            LocalDate.parse(prefs.getString(KEY_REWARD_DAY, ""))
        }.getOrNull()
        // A day later than the stored one resets to 0; an equal or earlier day keeps the stored
        // count, so moving the clock back does not grant new rewards.
        return if (rewardDay == null || day > rewardDay) {
            0
        } else {
            prefs.getInt(KEY_REWARD_DAY_CNT, 0).coerceIn(0, 3)
        }
    }

    @Synchronized
    fun remainingShareRewards(day: LocalDate = LocalDate.now()): Int =
        3 - shareRewardsUsed(day)

    @Synchronized
    fun beginShare(
        now_ms: Long = System.currentTimeMillis(),
        day: LocalDate = LocalDate.now(),
    ): String? {
        // No token is made once all 3 of the day's rewards are used, or without consent.
        if (!is_privacy_accepted() || remainingShareRewards(day) == 0) return null
        val token = UUID.randomUUID().toString()
        // Only one pending share is kept, so a new token replaces any earlier one and the earlier
        // one can no longer be rewarded.
        val saved = prefs.edit()
            .putString(KEY_PENDING_SHARE_TOKEN, token)
            .putLong(KEY_PENDING_SHARE_AT, now_ms)
            .commit()
        return if (saved) token else null
    }

    @Synchronized
    fun cancelShare(token: String) {
        // A stale token is ignored, so the current pending share stays.
        if (prefs.getString(KEY_PENDING_SHARE_TOKEN, null) == token) {
            prefs.edit()
                .remove(KEY_PENDING_SHARE_TOKEN)
                .remove(KEY_PENDING_SHARE_AT)
                .commit()
        }
    }

    /**
     * 仅当令牌匹配、距开始分享不超过 10 分钟且当日奖励未用完时，奖励 1 次提醒额度；
     * 超时或奖励已用完时取消待确认的分享。
     */
    @Synchronized
    fun rewardShare(
        token: String,
        now_ms: Long = System.currentTimeMillis(),
        day: LocalDate = LocalDate.now(),
    ): Boolean {
        // A failed consent check returns early and leaves the pending token in place.
        if (!is_privacy_accepted()) return false
        if (prefs.getString(KEY_PENDING_SHARE_TOKEN, null) != token) return false
        // With no start time stored, the start reads as 0, so the elapsed time is huge and the
        // share is cancelled.
        val elapsed = now_ms - prefs.getLong(KEY_PENDING_SHARE_AT, 0L)
        val used = shareRewardsUsed(day)
        // The window is 0 to 600000 ms inclusive; for a start at 1000 and now at 601001, elapsed
        // is 600001 and the reward is refused. A negative gap (clock moved back) is refused too.
        if (elapsed !in 0..(10 * 60 * 1_000L) || used >= 3) {
            cancelShare(token)
            return false
        }
        val storedDay = runCatching { LocalDate.parse(prefs.getString(KEY_REWARD_DAY, "")) }.getOrNull()
        // Keeps the later date; with stored 2nd and count 1 and a call for the 3rd, used is 0 and
        // the 3rd is written with count 1.
        val effectiveDay = if (storedDay != null && storedDay > day) storedDay else day
        // The quota, the day count and the token removal are committed in one edit, so a token can
        // pay out only once.
        return prefs.edit()
            .putInt(KEY_ALERT_REMAINING, minOf(alert_remaining_cnt, Int.MAX_VALUE - 1) + 1)
            .putInt(KEY_REWARD_DAY_CNT, used + 1)
            .putString(KEY_REWARD_DAY, effectiveDay.toString())
            .remove(KEY_PENDING_SHARE_TOKEN)
            .remove(KEY_PENDING_SHARE_AT)
            .commit()
    }

    // —— 全局设置 ——

    var masterEnabled: Boolean
        get() = prefs.getBoolean(KEY_MASTER, true)
        set(value) = prefs.edit().putBoolean(KEY_MASTER, value).apply()

    /**
     * The start and end hours are stored without range checks; their defaults are 23 and 7.
     */
    var quietHoursEnabled: Boolean
        get() = prefs.getBoolean(KEY_QUIET_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_QUIET_ENABLED, value).apply()

    var quietStartHour: Int
        get() = prefs.getInt(KEY_QUIET_START, 23)
        set(value) = prefs.edit().putInt(KEY_QUIET_START, value).apply()

    var quietEndHour: Int
        get() = prefs.getInt(KEY_QUIET_END, 7)
        set(value) = prefs.edit().putInt(KEY_QUIET_END, value).apply()

    var urgentMaxSeconds: Int
        get() = prefs.getInt(KEY_URGENT_MAX, 120)
        set(value) = prefs.edit().putInt(KEY_URGENT_MAX, value).apply()

    // —— 本地去重 ——

    /** 在有效时间内是否见过相同发送方与内容的指纹；传入 0 即不判定为重复。 */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun isDuplicate(sender: String, body: String, windowSeconds: Int): Boolean {
        // An unseen fingerprint is never a duplicate, whatever the window.
        val seenAt = dedup[MessageFingerprint.key(sender, body)] ?: return false
        val age = System.currentTimeMillis() - seenAt
        // The window is clamped to 0 to 86400 s; 0 gives an empty range, and a fingerprint 30 s
        // old in a 120 s window counts as a duplicate. A future time stamp gives a negative age
        // and is not a duplicate.
        return age in 0 until windowSeconds.coerceIn(0, 86_400) * 1_000L
    }

    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun markProcessed(sender: String, body: String) {
        val now = System.currentTimeMillis()
        // Drops entries older than one day or stamped in the future, the same day limit that
        // isDuplicate allows.
        dedup.entries.removeAll { (now - it.value) !in 0..86_400_000L }
        dedup[MessageFingerprint.key(sender, body)] = now
        // Above 500 entries the oldest go first; the map is never empty here, because the entry
        // just added is still in it.
        while (dedup.size > 500) dedup.remove(dedup.minByOrNull { it.value }!!.key)
        prefs.edit().putString(KEY_DEDUP, JSONObject(dedup.toMap()).toString()).apply()
    }

    // —— 提醒记录 ——

    @Synchronized
    @Throws(JSONException::class)
    fun addRecord(record: AlertRecord) {
        // Newest first; entries past MAX_RECORDS (500) are cut from the old end.
        val list = getRecords().toMutableList()
        list.add(0, record)
        // 限制记录条数，避免 SharedPreferences 无限膨胀。
        if (list.size > MAX_RECORDS) list.subList(MAX_RECORDS, list.size).clear()
        saveRecords(list)
    }

    fun getRecords(): List<AlertRecord> {
        // With no history key, or if any single record fails to parse, the result is an empty list
        // and not a partial one.
        val raw = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A record without the numeric "t" field throws, and the list falls back to empty.
                AlertRecord(
                    timestamp = o.getLong("t"),
                    sender = o.optString("s"),
                    body = o.optString("b"),
                    // 未知等级按普通处理，而非吞掉这条记录。
                    level = runCatching { AlertLevel.valueOf(o.optString("l", "NORMAL")) }
                        .getOrDefault(AlertLevel.NORMAL),
                    matchedKeyword = o.optString("k").ifEmpty { null },
                    ruleName = o.optString("r").ifEmpty { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun clearRecords() = prefs.edit().remove(KEY_HISTORY).apply()

    // —— JSON 序列化 ——

    private fun serializeRules(rules: List<KeywordRule>): JSONArray {
        // The short keys written here must match those in getRecords and parseRules, or stored
        // data stops loading.
        val arr = JSONArray()
        rules.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("name", r.name)
                put("level", r.level.name)
                put("keywords", JSONArray(r.keywords))
                // A null pattern is stored as JSON null, which parseRules turns back into null
                // through isNull.
                put("senderPattern", r.senderPattern ?: JSONObject.NULL)
                put("enabled", r.enabled)
                put("dedupWindowSeconds", r.dedupWindowSeconds)
                put("vibrateOnNormal", r.vibrateOnNormal)
                put("note", r.note)
            })
        }
        return arr
    }

    @Throws(JSONException::class)
    private fun parseRules(raw: String): List<KeywordRule> {
        val arr = JSONArray(raw)
        // Rules read here are not written back, so a rule without an id gets a new random id on
        // each read until the list is saved.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing keyword array gives an empty list; blank keywords are dropped below.
            val kwArr = o.optJSONArray("keywords") ?: JSONArray()
            KeywordRule(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.optString("name", "未命名规则"),
                level = runCatching { AlertLevel.valueOf(o.optString("level", "NORMAL")) }
                    .getOrDefault(AlertLevel.NORMAL),
                keywords = (0 until kwArr.length()).map { k -> kwArr.getString(k) }
                    .filter(String::isNotBlank),
                senderPattern = if (o.isNull("senderPattern")) null
                else o.optString("senderPattern"),
                enabled = o.optBoolean("enabled", true),
                dedupWindowSeconds = o.optInt("dedupWindowSeconds", 120),
                vibrateOnNormal = o.optBoolean("vibrateOnNormal", true),
                note = o.optString("note", ""),
            )
        }
    }

    @Throws(JSONException::class)
    private fun saveRecords(list: List<AlertRecord>) {
        val arr = JSONArray()
        // Null keyword and rule name are stored as empty strings, which getRecords turns back into
        // null.
        list.forEach { r ->
            arr.put(JSONObject().apply {
                put("t", r.timestamp)
                put("s", r.sender)
                put("b", r.body)
                put("l", r.level.name)
                put("k", r.matchedKeyword ?: "")
                put("r", r.ruleName ?: "")
            })
        }
        prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "sms_guard_prefs"
        private const val KEY_RULES = "rules"
        private const val KEY_HISTORY = "history"
        private const val KEY_MASTER = "master_enabled"
        private const val KEY_QUIET_ENABLED = "quiet_enabled"
        private const val KEY_QUIET_START = "quiet_start"
        private const val KEY_QUIET_END = "quiet_end"
        private const val KEY_URGENT_MAX = "urgent_max_seconds"
        private const val KEY_CALLBACK_CNT = "notification_callback_cnt"
        private const val KEY_CALLBACK_TS = "notification_callback_time_ms"
        private const val KEY_NOTIFICATION_STATUS = "notification_status"
        private const val KEY_NOTIFICATION_TS = "notification_time_ms"
        private const val NOTIFICATION_NOT_RECEIVED = "not_received"
        private const val KEY_DEDUP = "message_dedup"
        private const val KEY_POLICY_VERSION = "privacy_policy_version"
        private const val KEY_ANALYTICS = "is_analytics_enabled"
        private const val KEY_DIRECT_SMS = "is_direct_sms_enabled"
        private const val KEY_ALERT_REMAINING = "alert_remaining_cnt"
        private const val KEY_REWARD_DAY = "share_reward_date"
        private const val KEY_REWARD_DAY_CNT = "share_reward_cnt"
        private const val KEY_PENDING_SHARE_TOKEN = "pending_share_token"
        private const val KEY_PENDING_SHARE_AT = "pending_share_created_ms"
        private const val MAX_RECORDS = 500
        const val PRIVACY_POLICY_VERSION = 3
        const val MINIMUM_MONITORING_CONSENT_VERSION = 1

        /**
         * Volatile with a second check inside the lock, so concurrent first calls all get the same
         * instance.
         */
        @Volatile
        private var instance: RuleStore? = null

        fun get(context: Context): RuleStore =
            instance ?: synchronized(this) {
                instance ?: RuleStore(context).also { instance = it }
            }

        /** 首次安装时内置的预设关键词规则。 */
        fun defaultRules(): List<KeywordRule> = BuiltInRules.create()
    }
}
