package com.zalrivel.app.share

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.zalrivel.app.data.RuleStore

/**
 * 分享得提醒额度：打开系统分享面板，用户选中分享目标后由 ShareChosenReceiver 发放奖励。
 */
object ShareRewards {

    private const val INTRO =
        "我在用「短信守护」：按关键词识别重要短信并及时提醒，规则只在本机匹配。下载：https://download.zalrivel.example/"

    fun launch(context: Context) {
        val store = RuleStore.get(context)
        // 未同意隐私政策或今日奖励已用完时拿不到令牌。
        val token = store.beginShare()
        if (token == null) {
            Toast.makeText(context, "今日分享奖励已用完，明天再来", Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, INTRO)
        // 系统要往回调里填入所选目标，所以 PendingIntent 必须可变。
        val chosen = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, ShareChosenReceiver::class.java).putExtra(ShareChosenReceiver.EXTRA_TOKEN, token),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val chooser = Intent.createChooser(send, "分享短信守护", chosen.intentSender)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.w("ShareRewards", "无法打开分享面板", e)
            store.cancelShare(token)
            Toast.makeText(context, "无法打开分享面板，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }
}
