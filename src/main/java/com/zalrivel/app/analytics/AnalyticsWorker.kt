package com.zalrivel.app.analytics

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zalrivel.app.data.RuleStore
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads the pending analytics queue and drops only the events the server acknowledged.
 * The system property "zalrivel.analytics.endpoint" overrides AppAnalytics.ENDPOINT (unset on
 * devices).
 */
class AnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        if (!RuleStore.get(ctx).is_analytics_enabled()) return Result.success()
        val events = AppAnalytics.pending(ctx)
        if (events.isEmpty()) return Result.success()
        val endpoint = System.getProperty("zalrivel.analytics.endpoint") ?: AppAnalytics.ENDPOINT
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
            }
            val payload = JSONObject().put("events", JSONArray(events)).toString()
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Any non-2xx answer keeps the whole queue for WorkManager's backoff retry.
            if (conn.responseCode !in 200..299) return Result.retry()
            val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val accepted = reply.optJSONArray("accepted") ?: JSONArray()
            AppAnalytics.acknowledge(ctx, (0 until accepted.length()).map { accepted.getString(it) }.toSet())
            Result.success()
        } catch (e: Exception) {
            Log.w("AnalyticsWorker", "upload failed", e)
            Result.retry()
        } finally {
            conn?.disconnect()
        }
    }
}
