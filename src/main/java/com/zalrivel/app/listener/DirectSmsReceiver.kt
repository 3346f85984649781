/*
 * Handles the system SMS_RECEIVED broadcast when direct SMS mode is enabled, RECEIVE_SMS is
 * granted and the master switch is on, passing each sender's full text to SmsPipeline.
 */
package com.zalrivel.app.listener

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore

/**
 * 监听直接短信广播。
 * 仅在用户开启开关且授予 RECEIVE_SMS 后才处理广播。
 */
class DirectSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        if (!isAvailable(context)) return

        val ruleStore = RuleStore.get(context)
        if (!ruleStore.masterEnabled) return

        ruleStore.recordNotificationStatus("direct_received")
        runCatching {
            // One broadcast can carry several PDUs, such as the parts of a long message. Grouping
            // by sender and joining the bodies in order rebuilds each full text, and a missing
            // address is grouped under an empty sender.
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
                .orEmpty()
                .groupBy { it.originatingAddress.orEmpty() }
                .forEach { (sender, messages) ->
                    val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }
                    if (body.isNotBlank()) {
                        SmsPipeline.handle(context, "direct_sms", sender, body)
                    }
                }
        }.onFailure {
            // A failure stops the loop, so senders already handed to SmsPipeline stay processed
            // while the remaining senders are dropped.
            ruleStore.recordNotificationStatus("processing_failed")
        }
    }

    companion object {
        fun isAvailable(context: Context): Boolean =
            RuleStore.get(context).is_direct_sms_enabled() &&
                context.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
