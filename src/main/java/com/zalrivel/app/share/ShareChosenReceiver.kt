package com.zalrivel.app.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.zalrivel.app.analytics.AppAnalytics
import com.zalrivel.app.data.RuleStore

/**
 * 系统分享面板选中目标后的回调；令牌有效时奖励 1 次提醒额度。
 */
class ShareChosenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        if (RuleStore.get(context).rewardShare(token)) {
            AppAnalytics.event(context, "share_reward")
            Toast.makeText(context, "分享成功，已增加 1 次提醒", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val EXTRA_TOKEN = "share_token"
    }
}
