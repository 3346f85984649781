package com.zalrivel.app.data

/** 单条提醒/判定记录 */
data class AlertRecord(
    val timestamp: Long,
    val sender: String,
    val body: String,
    val level: AlertLevel,
    val matchedKeyword: String?,
    val ruleName: String?
)
