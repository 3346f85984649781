package com.zalrivel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.data.AlertRecord
import com.zalrivel.app.data.KeywordRule
import com.zalrivel.app.data.RuleStore

// Read and write helpers for the root screen's remembered tab, rule, record, alert and
// privacy states, plus the two handlers that delete or save a keyword rule.
internal fun ZalriVelRoot_tabIndex(tabIndexDelegate: MutableIntState): Int =
    tabIndexDelegate.intValue

internal fun ZalriVelRoot_setTabIndex(tabIndexDelegate: MutableIntState, value: Int) {
    tabIndexDelegate.intValue = value
}

/**
 * Assign a new list; changing a list's contents in place does not notify Compose observers.
 */
internal fun ZalriVelRoot_setRules(rulesDelegate: MutableState<List<KeywordRule>>, value: List<KeywordRule>) {
    rulesDelegate.value = value
}

internal fun ZalriVelRoot_rules(rulesDelegate: MutableState<List<KeywordRule>>): List<KeywordRule> =
    rulesDelegate.value

internal fun ZalriVelRoot_masterOn(masterOnDelegate: MutableState<Boolean>): Boolean =
    masterOnDelegate.value

internal fun ZalriVelRoot_setMasterOn(masterOnDelegate: MutableState<Boolean>, value: Boolean) {
    masterOnDelegate.value = value
}

internal fun ZalriVelRoot_records(recordsDelegate: MutableState<List<AlertRecord>>): List<AlertRecord> =
    recordsDelegate.value

internal fun ZalriVelRoot_setRecords(recordsDelegate: MutableState<List<AlertRecord>>, value: List<AlertRecord>) {
    recordsDelegate.value = value
}

internal fun ZalriVelRoot_alertRemainingCnt(alertRemainingCntDelegate: MutableIntState): Int =
    alertRemainingCntDelegate.intValue

private fun ZalriVelRoot_setAlertRemainingCnt(alertRemainingCntDelegate: MutableIntState, value: Int) {
    alertRemainingCntDelegate.intValue = value
}

internal fun ZalriVelRoot_shareRewardRemainingCnt(shareRewardRemainingCntDelegate: MutableIntState): Int =
    shareRewardRemainingCntDelegate.intValue

private fun ZalriVelRoot_setShareRewardRemainingCnt(shareRewardRemainingCntDelegate: MutableIntState, value: Int) {
    shareRewardRemainingCntDelegate.intValue = value
}

private fun ZalriVelRoot_showPrivacy(showPrivacyDelegate: MutableState<Boolean>): Boolean =
    showPrivacyDelegate.value

internal fun ZalriVelRoot_setShowPrivacy(showPrivacyDelegate: MutableState<Boolean>, value: Boolean) {
    showPrivacyDelegate.value = value
}

private fun ZalriVelRoot_confirmWithdrawal(confirmWithdrawalDelegate: MutableState<Boolean>): Boolean =
    confirmWithdrawalDelegate.value

private fun ZalriVelRoot_setConfirmWithdrawal(confirmWithdrawalDelegate: MutableState<Boolean>, value: Boolean) {
    confirmWithdrawalDelegate.value = value
}

private fun ZalriVelRoot_analyticsEnabled(analyticsEnabledDelegate: MutableState<Boolean>): Boolean =
    analyticsEnabledDelegate.value

private fun ZalriVelRoot_setAnalyticsEnabled(analyticsEnabledDelegate: MutableState<Boolean>, value: Boolean) {
    analyticsEnabledDelegate.value = value
}

private fun ZalriVelRoot_editingRule(editingRuleDelegate: MutableState<KeywordRule?>): KeywordRule? =
    editingRuleDelegate.value

internal fun ZalriVelRoot_setEditingRule(editingRuleDelegate: MutableState<KeywordRule?>, value: KeywordRule?) {
    editingRuleDelegate.value = value
}

private fun ZalriVelRoot_onDeleteRule(
    store: RuleStore,
    rule: KeywordRule,
    context: Context,
    rulesDelegate: MutableState<List<KeywordRule>>,
    editingRuleDelegate: MutableState<KeywordRule?>
) {
    store.deleteRule(rule.id)
    // Reloaded from the store rather than filtered locally, matching the save path.
    ZalriVelRoot_setRules(rulesDelegate, store.getRules())
    // Cleared because the deleted rule may be the one being edited.
    ZalriVelRoot_setEditingRule(editingRuleDelegate, null)
    AppAnalytics.trackState(context)
}

private fun ZalriVelRoot_onSaveRule(
    store: RuleStore,
    context: Context,
    rulesDelegate: MutableState<List<KeywordRule>>,
    editingRuleDelegate: MutableState<KeywordRule?>,
    updated: KeywordRule
) {
    // An existing id is updated in place; a new id is added.
    val exists = ZalriVelRoot_rules(rulesDelegate).any { it.id == updated.id }
    // Existence is checked against the on-screen list, not the store, so that list must match the
    // store; each change reloads it from the store to keep them in step.
    if (exists) store.updateRule(updated) else store.addRule(updated)
    // The list is reloaded from the store rather than patched with the updated rule, so the screen
    // shows exactly what the store holds.
    ZalriVelRoot_setRules(rulesDelegate, store.getRules())
    // The edited rule is cleared only after the store write succeeds and the list is reloaded.
    ZalriVelRoot_setEditingRule(editingRuleDelegate, null)
    // Reported last, once the store and screen state both reflect the change.
    AppAnalytics.trackState(context)
}
