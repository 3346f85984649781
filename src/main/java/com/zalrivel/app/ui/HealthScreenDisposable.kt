/*
 * Unregisters the listener from the rule store when Compose disposes the effect, so preference
 * changes stop reaching it.
 */
package com.zalrivel.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.zalrivel.app.data.RuleStore

internal class HealthScreenDisposable(
    private val diagnosticStore: RuleStore,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        diagnosticStore.unobserve(listener)
    }
}
