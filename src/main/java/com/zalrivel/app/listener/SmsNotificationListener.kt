package com.zalrivel.app.listener

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.zalrivel.app.core.KnownSmsApps
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore

/**
 * 通知监听服务：从短信应用的通知中读取发送方与正文，交给 SmsPipeline 处理。
 */
class SmsNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        SmsPipeline.init(this)
        SmsPipeline.onListenerStateChanged(true)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        SmsPipeline.onListenerStateChanged(false)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val store = RuleStore.get(this)
        // 每次回调都计数，便于健康页判断监听是否真的在工作。
        store.recordNotificationCallback()
        if (!KnownSmsApps.isSmsApp(sbn.packageName, Telephony.Sms.getDefaultSmsPackage(this))) return
        // 已开启直接读取短信时由 DirectSmsReceiver 处理，避免同一条短信提醒两次。
        if (DirectSmsReceiver.isAvailable(this)) return
        val notification = sbn.notification
        if ((notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) {
            store.recordNotificationStatus("summary_skipped")
            return
        }
        val extras = notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        if (body.isBlank()) {
            store.recordNotificationStatus("empty_body")
            return
        }
        store.recordNotificationStatus("received")
        SmsPipeline.handle(this, "notification", sender, body)
    }
}
