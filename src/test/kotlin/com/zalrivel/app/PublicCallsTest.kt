/*
 * Covers three calls made outside the message pipeline. Notifier.showSetupDone posts its notice
 * only after privacy consent is stored. HealthChecker.openBackgroundSettings falls back to the
 * app-details settings page and shows a toast on a device it does not recognise.
 * KnownSmsApps.isSmsApp counts a package only when it equals the default SMS package passed in.
 */
package com.zalrivel.app

import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrivel.app.core.KnownSmsApps
import com.zalrivel.app.keepalive.HealthChecker
import com.zalrivel.app.keepalive.Notifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Public calls that stand on their own, outside the SMS chain. */
@RunWith(AndroidJUnit4::class)
class PublicCallsTest {

    @Test
    fun setupDoneNoticeOnlyAfterConsent() {
        // Resets the store without consent, so the first call must post nothing.
        freshStore(consent = false)
        Notifier.showSetupDone(ctx)
        assertTrue(notifications.allNotifications.isEmpty())

        com.zalrivel.app.data.RuleStore.get(ctx).acceptPrivacyPolicy()
        Notifier.showSetupDone(ctx)
        assertEquals("配置完成", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun backgroundSettingsFallBackToAppDetailsOnAnUnknownDevice() {
        freshStore()
        assertTrue(HealthChecker.openBackgroundSettings(ctx))
        val opened = shadowOf(ctx).nextStartedActivity
        // The fallback page opens with a package: URI for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${ctx.packageName}", opened.action to opened.dataString)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已打开应用信息"))
        // tryStart returns false when it is given no intent.
        assertFalse(HealthChecker.tryStart(ctx, null))
    }

    @Test
    fun defaultSmsAppCountsButNoPackageNever() {
        assertTrue(KnownSmsApps.isSmsApp("org.example.sms", defaultSmsPackage = "org.example.sms"))
        // Without a default SMS package to compare against, the same unknown package is not
        // counted.
        assertFalse(KnownSmsApps.isSmsApp("org.example.sms"))
        assertFalse(KnownSmsApps.isSmsApp(null, null))
    }
}
