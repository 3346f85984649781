/*
 * Checks both ways a message reaches SmsPipeline: the notification listener, fed hand-built
 * StatusBarNotifications, and the SMS_RECEIVED broadcast, fed multipart 3GPP PDUs built by pdu.
 * Each test then reads the RuleStore callback count and records, the status sequence collected in
 * Statuses, and the AlertService start requests queued on the shadow context. The listener path is
 * also checked against its manifest declaration and against the connection flag that SmsPipeline
 * keeps.
 */
package com.zalrivel.app

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.alert.AlertService
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.listener.SmsNotificationListener
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class IntakeTest {
    private val sender = "13800138000"
    private val body = "您的车辆违停请立即驶离，谢谢"
    private lateinit var store: RuleStore
    private lateinit var statuses: Statuses

    @Before
    fun setUp() {
        store = freshStore()
        statuses = Statuses(store)
    }

    private fun listener() = Robolectric.buildService(SmsNotificationListener::class.java).create().get()

    /**
     * Posts one notification as if from package pkg, with the sender as title. A null text leaves
     * out the content text and summary makes it a group summary, the two cases the listener must
     * skip. The StatusBarNotification uses id 1, uid 10 000 and the current time.
     */
    private fun SmsNotificationListener.post(pkg: String, text: String?, summary: Boolean = false) {
        val n = Notification.Builder(ctx, "sms").setSmallIcon(R.drawable.ic_sms_guard).setContentTitle(sender)
            .apply { if (text != null) setContentText(text) }
            .apply { if (summary) setGroup("g").setGroupSummary(true) }
            .build()
        onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 10_000, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
        )
    }

    @Test
    fun smsAppNotificationEndsInUrgentAlert() {
        listener().post("com.android.mms", body)

        assertEquals(1L, store.notification_callback_cnt)
        assertEquals(listOf("received", "urgent_requested"), statuses.seen)
        val alert = shadowOf(ctx).nextStartedService
        assertEquals(AlertService::class.java.name, alert.component?.className)
        assertEquals(body, alert.getStringExtra("body"))
        assertEquals("请立即驶离", alert.getStringExtra("keyword"))
        val record = store.getRecords().single()
        assertEquals(AlertLevel.URGENT to "违停立即驶离", record.level to record.ruleName)
    }

    @Test
    fun listenerPassesOnlySmsNotificationsWithText() {
        val listener = listener()
        listener.post("com.example.chat", body)
        listener.post("com.android.mms", body, summary = true)
        listener.post("com.android.mms", null)
        // With direct SMS available the broadcast handles the message, so it is not alerted twice.
        store.set_direct_sms_enabled(true)
        shadowOf(ctx).grantPermissions(Manifest.permission.RECEIVE_SMS)
        listener.post("com.android.mms", body)

        // All four posts reach the callback and are counted, but only the summary and the empty
        // one report a status; the other-package post and the direct-SMS case end silently.
        assertEquals(4L, store.notification_callback_cnt)
        assertEquals(listOf("summary_skipped", "empty_body"), statuses.seen)
        assertNull(shadowOf(ctx).nextStartedService)
        assertTrue(store.getRecords().isEmpty())
    }

    @Test
    fun declaredListenerReportsConnectionToPipeline() {
        // The manifest must declare exactly this one service for the notification listener action,
        // guarded by the bind permission, because the system binds a listener only under that
        // declaration.
        val declared = ctx.packageManager.queryIntentServices(
            Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(ctx.packageName), 0,
        ).map { it.serviceInfo.name }
        assertEquals(listOf(SmsNotificationListener::class.java.name), declared)
        assertEquals(
            Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
            ctx.packageManager.getServiceInfo(ComponentName(ctx, SmsNotificationListener::class.java), 0).permission,
        )

        val listener = listener()
        listener.onListenerConnected()
        assertTrue(SmsPipeline.listenerConnected)
        listener.onListenerDisconnected()
        assertFalse(SmsPipeline.listenerConnected)
    }

    @Test
    fun directBroadcastJoinsMultipartOnlyWhenEnabledAndPermitted() {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf(pdu(sender, "您的车辆违停", 1), pdu(sender, "请立即驶离，谢谢", 2)))
            .putExtra("format", "3gpp")
        // Idling the main looper lets the registered receiver run before the assertions.
        fun deliver() {
            ctx.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }

        shadowOf(ctx).grantPermissions(Manifest.permission.RECEIVE_SMS)
        deliver() // toggle off
        store.set_direct_sms_enabled(true)
        shadowOf(ctx).denyPermissions(Manifest.permission.RECEIVE_SMS)
        deliver() // permission missing
        // Neither the toggle-off delivery nor the permission-missing one produced a status or an
        // alert.
        assertTrue(statuses.seen.isEmpty())
        assertNull(shadowOf(ctx).nextStartedService)

        shadowOf(ctx).grantPermissions(Manifest.permission.RECEIVE_SMS)
        deliver()
        assertEquals(listOf("direct_received", "urgent_requested"), statuses.seen)
        assertEquals(body, shadowOf(ctx).nextStartedService.getStringExtra("body"))
        // The two parts of one message produce a single alert start, and its body is the two texts
        // joined.
        assertNull(shadowOf(ctx).nextStartedService)
        assertEquals(listOf(sender to body), store.getRecords().map { it.sender to it.body })
    }

    /** A 3GPP SMS-DELIVER PDU: UCS2 text, part [part] of 2 of a concatenated message. */
    private fun pdu(from: String, text: String, part: Int): ByteArray = ByteArrayOutputStream().apply {
        write(0x00) // no SMSC address
        write(0x44) // SMS-DELIVER, user data header present
        // Address length counts digits, not bytes: 11 for the 11-digit sender.
        write(from.length)
        write(0x81)
        (if (from.length % 2 == 1) from + "F" else from).chunked(2).forEach { write("${it[1]}${it[0]}".toInt(16)) }
        write(0x00) // protocol id
        write(0x08) // UCS2
        write(byteArrayOf(0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23)) // service centre time stamp
        // UTF-16BE gives the two bytes per character that UCS2 coding expects for these
        // characters.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // With UCS2 the user data length counts bytes and includes the 6-byte header, so part 1,
        // six characters, gives 12 + 6 = 18.
        write(6 + ud.size)
        write(byteArrayOf(5, 0, 3, 42, 2, part.toByte())) // concatenation: ref 42, 2 parts
        write(ud)
    }.toByteArray()
}
