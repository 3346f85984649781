/*
 * Keeps a local queue of anonymous product events and schedules a background job to send it. The
 * foreground, state and event entry points each wrap a synchronized private method on this
 * singleton and swallow any throwable. Foreground and state checks call event, which appends a
 * JSON record to a capped list in private preferences. schedule then enqueues a unique,
 * network-constrained AnalyticsWorker, and acknowledge removes the ids it is given from the queue.
 * Every recording path first checks the analytics flag in RuleStore, and turning that flag off
 * clears the queue and cancels the job.
 */
package com.zalrivel.app.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.keepalive.HealthChecker
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Records simple product events while the user permits anonymous usage statistics. */
object AppAnalytics {
    const val PREFS = "sms_guard_analytics"
    const val ENDPOINT = "https://tools.analytics-host.example/zalrivel-event"
    /**
     * This allow-list is checked by recordEvent, and any other event type is silently dropped.
     */
    private val events = setOf("first_open", "app_active", "guard_state", "alert_normal", "alert_urgent", "alert_failed", "quota_blocked", "share_reward")

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The lock is on the object and is reentrant, so the onForeground call in the else branch can
     * enter recordForeground while it is held.
     */
    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        val store = RuleStore.get(context)
        // The flag can only be stored as true once privacy has been accepted. Otherwise a request
        // to enable still leaves analytics off and falls into the clearing branch below.
        store.set_analytics_enabled(enabled && store.is_privacy_accepted())
        if (!store.is_analytics_enabled()) {
            // This clears the queue and the day and state markers but keeps install_id and the
            // first-open flag, so re-enabling reuses the same id and does not queue first_open
            // again. commit writes synchronously before the job is cancelled.
            prefs(context).edit().remove("pending_events").remove("active_date").remove("state_signature").remove("state_time_ms").commit()
            try {
                WorkManager.getInstance(context).cancelUniqueWork("zalrivel_analytics")
            } catch (_: Throwable) {
            }
        } else onForeground(context)
    }

    /** Stored random install identifier, or an empty string if none exists yet. */
    fun installId(context: Context): String {
        return try {
            prefs(context).getString("install_id", "") ?: ""
        } catch (_: Throwable) {
            ""
        }
    }

    /** Records the first open, the active day and the guard state when the app comes to the foreground. */
    fun onForeground(context: Context) {
        try {
            recordForeground(context)
        } catch (_: Throwable) {}
    }

    @Synchronized
    private fun recordForeground(context: Context) {
        if (!RuleStore.get(context).is_analytics_enabled()) return
        val prefs = prefs(context)
        // first_open is queued before the flag is written, so if the commit fails the event can be
        // queued again on the next foreground.
        if (!prefs.getBoolean("is_first_open_recorded", false)) {
            event(context, "first_open")
            prefs.edit().putBoolean("is_first_open_recorded", true).commit()
        }
        // The day is taken in a fixed zone, so app_active fires once per calendar day in that
        // zone, whatever the device zone is.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        if (prefs.getString("active_date", "") != today) {
            event(context, "app_active")
            prefs.edit().putString("active_date", today).commit()
        }
        trackState(context)
        schedule(context)
    }

    /** Reports a change in the master switch, listener status or enabled-rule count, and at least every six hours. */
    fun trackState(context: Context) {
        try {
            recordState(context)
        } catch (_: Throwable) {}
    }

    @Synchronized
    private fun recordState(context: Context) {
        if (!RuleStore.get(context).is_analytics_enabled()) return
        val store = RuleStore.get(context)
        val enabled = store.masterEnabled
        val listener = HealthChecker.isListenerConnected(context)
        val count = store.getRules().count { it.enabled }
        val signature = "$enabled:$listener:$count"
        val prefs = prefs(context)
        val last = prefs.getLong("state_time_ms", 0L)
        // An elapsed time outside [0, 21,600,000 ms) also triggers an event. With last = 0 the gap
        // is huge, and a clock set backwards gives a negative gap, so both fire. A 3-hour gap with
        // an unchanged signature does not.
        if (prefs.getString("state_signature", "") != signature || System.currentTimeMillis() - last !in 0L until 21_600_000L) {
            event(context, "guard_state")
            // apply writes asynchronously, unlike the commit calls used elsewhere in this object.
            prefs.edit().putString("state_signature", signature).putLong("state_time_ms", System.currentTimeMillis()).apply()
        }
    }

    /** Queues one allowed event with device and guard state; it carries no SMS content. */
    fun event(context: Context, event_type: String) {
        try {
            recordEvent(context, event_type)
        } catch (_: Throwable) {}
    }

    @Synchronized
    private fun recordEvent(context: Context, event_type: String) {
        if (event_type !in events || !RuleStore.get(context).is_analytics_enabled()) return
        val prefs = prefs(context)
        // Because also is inline, the return inside it leaves recordEvent itself.
        val installId = prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also { new ->
            // Drop the event if the new id cannot be stored.
            if (!prefs.edit().putString("install_id", new).commit()) return
        }
        val store = RuleStore.get(context)
        val brand = ((Build.BRAND ?: "") + " " + (Build.MANUFACTURER ?: "")).lowercase(Locale.ROOT)
        // The first match wins, so order matters. BRAND "HONOR" with MANUFACTURER "HUAWEI" gives
        // "honor huawei", which maps to honor.
        val deviceBrand = when {
            "vivo" in brand || "iqoo" in brand -> "vivo"
            "xiaomi" in brand || "redmi" in brand || "poco" in brand -> "xiaomi"
            "oppo" in brand || "oneplus" in brand || "realme" in brand -> "oppo"
            "honor" in brand -> "honor"
            "huawei" in brand -> "huawei"
            "samsung" in brand -> "samsung"
            else -> "other"
        }
        val item = JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("install_id", installId)
            .put("event_type", event_type)
            .put("event_time", System.currentTimeMillis())
            .put("app_version", "1.3-debug")
            .put("build_type", "debug")
            .put("android_version", Build.VERSION.SDK_INT)
            .put("device_brand", deviceBrand)
            .put("is_guard_enabled", store.masterEnabled)
            .put("is_listener_connected", HealthChecker.isListenerConnected(context))
            .put("template_enabled_cnt", store.getRules().count { it.enabled }.coerceAtMost(10000))
        // Keeping the newest 199 entries plus the new item caps the queue at 200. pending has
        // already dropped entries older than seven days.
        val updated = pending(context).takeLast(199) + item
        prefs.edit().putString("pending_events", JSONArray(updated).toString()).commit()
        schedule(context)
    }

    @Synchronized internal fun pending(context: Context): List<JSONObject> {
        // Unparsable storage yields an empty queue. Non-object entries are skipped, and entries
        // without event_time read as 0 and fall before the cutoff.
        val array = try { JSONArray(prefs(context).getString("pending_events", "[]")) } catch (_: Throwable) { JSONArray() }
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter { it.optLong("event_time") >= cutoff }.takeLast(200)
    }

    @Synchronized internal fun acknowledge(context: Context, event_ids: Set<String>) {
        // The queue is read afresh, so events added since the caller last read it are kept. The
        // rewrite also prunes stale entries.
        val retained = pending(context).filterNot { it.optString("event_id") in event_ids }
        prefs(context).edit().putString("pending_events", JSONArray(retained).toString()).commit()
    }

    private fun schedule(context: Context) {
        // Nothing is enqueued when analytics is off or the queue is empty.
        if (!RuleStore.get(context).is_analytics_enabled() || pending(context).isEmpty()) return
        try {
            val work = OneTimeWorkRequest.Builder(AnalyticsWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            // APPEND_OR_REPLACE chains the request after any unfinished one with the same name, or
            // replaces that chain if it has failed or been cancelled. Retries back off
            // exponentially from 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork("zalrivel_analytics", ExistingWorkPolicy.APPEND_OR_REPLACE, work)
        } catch (_: Throwable) {
        }
    }
}
