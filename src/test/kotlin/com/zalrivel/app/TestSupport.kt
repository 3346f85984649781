package com.zalrivel.app

import android.app.Application
import android.app.NotificationManager
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager

val ctx: Application get() = ApplicationProvider.getApplicationContext()

val notifications: ShadowNotificationManager
    get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

/**
 * Robolectric gives each test a fresh application but keeps statics of one sandbox, so the cached
 * RuleStore (bound to the previous application's prefs) and SmsPipeline's state are reset here.
 */
fun freshStore(consent: Boolean = true): RuleStore {
    reloadStore()
    SmsPipeline.appContext = null
    SmsPipeline.onListenerStateChanged(false)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    return RuleStore.get(ctx).also { if (consent) it.acceptPrivacyPolicy() }
}

/** Drops the cached RuleStore, so the next get reads everything back from storage. */
fun reloadStore(): RuleStore {
    RuleStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return RuleStore.get(ctx)
}

/** Every notification status the store records, in order (prefs hold listeners weakly). */
class Statuses(store: RuleStore) : SharedPreferences.OnSharedPreferenceChangeListener {
    val seen = mutableListOf<String>()

    init { store.observe(this) }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (key == "notification_status") seen += prefs.getString(key, null).orEmpty()
    }
}
