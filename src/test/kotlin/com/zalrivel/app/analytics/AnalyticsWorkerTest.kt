/*
 * Runs AnalyticsWorker directly through TestWorkerBuilder. The endpoint comes from the
 * zalrivel.analytics.endpoint system property. Setup opts in to statistics and launches
 * MainActivity, so the queue holds the events the app records on opening. One test starts
 * stubs/stats_server.py and expects the events delivered in order and the queue emptied. The other
 * points at a closed port and expects a retry with the queue unchanged. stopServer kills the
 * process and clears the property, so each test sets its own endpoint.
 */
package com.zalrivel.app.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.zalrivel.app.freshStore
import com.zalrivel.app.ui.MainActivity
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Uploads through the real worker to the stand-in statistics server in stubs/. */
@RunWith(AndroidJUnit4::class)
class AnalyticsWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private var server: Process? = null

    @Before
    fun optInAndOpenTheApp() {
        freshStore()
        AppAnalytics.setEnabled(app, true)
        // Opening the activity queues first_open, app_active and guard_state and schedules the
        // unique zalrivel_analytics work checked below.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopServer() {
        server?.destroy()
        System.clearProperty("zalrivel.analytics.endpoint")
    }

    private fun runWorker(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, AnalyticsWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    @Test
    fun uploadReachesTheStandInAndEmptiesTheQueue() {
        // Port 0 lets the script choose a free port. readLine blocks until it prints its
        // "listening on" line, so the server is up before the worker runs.
        val process = ProcessBuilder("python3", "stubs/stats_server.py", "--port", "0").start().also { server = it }
        val endpoint = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        System.setProperty("zalrivel.analytics.endpoint", endpoint)
        val queued = AppAnalytics.pending(app).map { it.getString("event_type") }
        assertEquals(listOf("first_open", "app_active", "guard_state"), queued)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalrivel_analytics").get().isNotEmpty())

        assertEquals(ListenableWorker.Result.success(), runWorker())

        // A GET on the same endpoint returns the events the server received, which must match the
        // queue's order.
        val held = JSONObject(URL(endpoint).readText()).getJSONArray("events")
        assertEquals(queued, (0 until held.length()).map { held.getJSONObject(it).getString("event_type") })
        assertTrue(AppAnalytics.pending(app).isEmpty())
    }

    @Test
    fun unreachableServerAsksForRetryAndKeepsTheQueue() {
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // upload's connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("zalrivel.analytics.endpoint", "http://127.0.0.1:$closedPort/zalrivel-event")
        val before = AppAnalytics.pending(app).map { it.getString("event_id") }

        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(before, AppAnalytics.pending(app).map { it.getString("event_id") })
        // Nothing was removed from the queue, and the three opening events are still there in the
        // same order.
        assertEquals(3, before.size)
    }
}
