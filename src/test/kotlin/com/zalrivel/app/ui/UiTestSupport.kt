/*
 * Shared UI-test support. Host is a JUnit rule that resets the store before each test (with or
 * without consent), runs an optional setup on the application and exposes Robolectric helpers for
 * listener access and recorded service starts and stops. The extensions read every on-screen text,
 * scroll a list to a text, and summarise an intent.
 */
package com.zalrivel.app.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.freshStore
import com.zalrivel.app.listener.SmsNotificationListener
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The host's part (WorkManager, consent) plus fresh singletons: Robolectric gives every test a new
 * application, but RuleStore's cached instance and SmsPipeline's state would outlive it.
 */
class Host(private val consent: Boolean = true, private val setup: (Application) -> Unit = {}) : ExternalResource() {
    // Looked up on each access, so it always points at the current test's application.
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: RuleStore get() = RuleStore.get(app)

    override fun before() {
        freshStore(consent)
        // Setup runs after the reset, so grants or state it applies are not wiped.
        setup(app)
    }

    // Grants notification-listener access to SmsNotificationListener in the shadow
    // NotificationManager.
    fun grantNotificationAccess() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(app, SmsNotificationListener::class.java), true)

    fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()

    fun stoppedServices(): List<String> =
        generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component?.className }.toList()
}

/** Every text on screen (dialogs included), in tree order. */
fun SemanticsNodeInteractionsProvider.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        // The Text property holds a list, and each entry becomes its own string.
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    // Dialogs are separate roots, so walking all roots includes their texts; the unmerged tree
    // keeps child texts apart instead of merging them into their parents.
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

fun SemanticsNodeInteractionsProvider.scrollTo(text: String, substring: Boolean = false) {
    // Needs exactly one node with a scroll-to-node action; substring lets a partial text match.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
}

/**
 * Null for a null intent; otherwise action and data joined by a space, so an intent with no data
 * gives "<action> null".
 */
fun Intent?.summary() = this?.let { "${it.action} ${it.dataString}" }
