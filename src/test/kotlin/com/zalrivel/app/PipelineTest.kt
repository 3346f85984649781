/*
 * Drives SmsPipeline.handle end to end and checks what each message leaves behind: the stored
 * notification status, posted notifications, started services, the alert quota and the record
 * list. The store holds one NORMAL rule for 快递 ahead of the default presets. setUp resets the
 * cached store and the pipeline state through freshStore and grants POST_NOTIFICATIONS so that
 * notifications can be counted. atHour fakes the local hour by moving the default time zone, and
 * restoreZone puts the original zone back after every test.
 */
package com.zalrivel.app

import android.Manifest
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.AlertLevel
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.RuleStore
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PipelineTest {
    /**
     * Body matched by a preset URGENT rule. As the counts below show, an urgent hit starts a
     * service and posts no notification.
     */
    private val urgent = "您的车辆违停请立即驶离，谢谢"
    private val zone = TimeZone.getDefault()
    private lateinit var store: RuleStore

    @Before
    fun setUp() {
        // freshStore must come first, because it replaces the store cached from the previous
        // test's application.
        store = freshStore()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        store.saveRules(listOf(KeywordRule("parcel", "快递", AlertLevel.NORMAL, listOf("快递"))) + RuleStore.defaultRules())
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * The default sender stays fixed, so two calls with the same body share one fingerprint.
     */
    private fun sms(body: String, sender: String = "13800138000") = SmsPipeline.handle(ctx, "notification", sender, body)

    /**
     * Drains Robolectric's queue of started services while counting them, so each call sees only
     * the starts since the previous call.
     */
    private fun startedServices() = generateSequence { shadowOf(ctx).nextStartedService }.count()

    /** Makes the local hour [hour] by moving the default time zone. */
    private fun atHour(hour: Int) {
        // Example: if the UTC hour is 10 and the wanted hour is 22, floorMod(22 - 10 + 12, 24) -
        // 12 = -12, giving "GMT-12", and 10 - 12 wraps to 22. The offset always falls in -12..+11.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(Math.floorMod(hour - utc + 12, 24) - 12)))
    }

    @Test
    fun repeatInsideRuleWindowIsDuplicateButPresetWindowZeroIsNot() {
        sms("您的快递已到驿站")
        sms("您的快递已到驿站")
        // The parcel rule has a repeat window, so the second identical body is marked duplicate
        // and is not recorded.
        assertEquals("duplicate", store.notification_status)
        sms(urgent)
        sms(urgent)

        // Three alerts spend 3 of the quota of 10: one notification for the parcel and a service
        // start for each urgent body. The preset's zero window means the repeated urgent body
        // counts again.
        assertEquals(1, notifications.size())
        assertEquals(2, startedServices())
        assertEquals(7, store.alert_remaining_cnt)
        // Records are newest first. The duplicate parcel message added no record.
        assertEquals(listOf(AlertLevel.URGENT, AlertLevel.URGENT, AlertLevel.NORMAL), store.getRecords().map { it.level })
    }

    @Test
    fun exhaustedQuotaRecordsWithoutAlert() {
        // Ten successful dispatches use up the whole quota before the message arrives.
        repeat(10) { store.tryDispatchAlert { true } }
        sms(urgent)

        assertEquals("quota_blocked", store.notification_status)
        assertEquals(0, startedServices())
        val record = store.getRecords().single()
        // A hit blocked by the quota is still stored, but as IGNORE, with a note added to the rule
        // name.
        assertEquals(AlertLevel.IGNORE to "违停立即驶离（额度不足，未提醒）", record.level to record.ruleName)
    }

    @Test
    fun quietHoursAcrossMidnightTurnNormalHitsIntoRecords() {
        store.quietHoursEnabled = true
        store.quietStartHour = 22
        store.quietEndHour = 7
        // A quiet window of 22 to 7 wraps past midnight. The start hour counts as quiet and the
        // end hour does not, as the record levels at the end show.
        atHour(22)
        sms("快递一")
        atHour(3)
        sms("快递二")
        assertEquals("quiet_hours", store.notification_status)
        assertEquals(0, notifications.size())
        sms(urgent)
        // Urgent hits still start the service during quiet hours; only NORMAL hits are held back.
        assertEquals(1, startedServices())
        atHour(7)
        sms("快递三")

        assertEquals(1, notifications.size())
        // Newest first: the parcel at 7 notified, the urgent hit alerted, and both quiet-hour
        // parcels were demoted to IGNORE.
        assertEquals(
            listOf(AlertLevel.NORMAL, AlertLevel.URGENT, AlertLevel.IGNORE, AlertLevel.IGNORE),
            store.getRecords().map { it.level },
        )
    }

    @Test
    fun guardOffOrNoConsentAlertsNothing() {
        // With consent revoked, the message is refused as guard_disabled before any matching
        // happens.
        store.revokePrivacyPolicy()
        sms(urgent)
        assertEquals("guard_disabled", store.notification_status)
        store.acceptPrivacyPolicy()
        store.masterEnabled = false
        // Resets the status so that the next assertion proves the master switch set guard_disabled
        // again.
        store.recordNotificationStatus("received")
        sms(urgent)

        assertEquals("guard_disabled", store.notification_status)
        assertNull(shadowOf(ctx).nextStartedService)
        assertTrue(store.getRecords().isEmpty())
        // Neither refusal spent quota or left a record.
        assertEquals(10, store.alert_remaining_cnt)
    }
}
