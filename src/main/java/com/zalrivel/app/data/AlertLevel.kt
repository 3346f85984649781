package com.zalrivel.app.data

/** 提醒级别：不提醒（仅记录） / 普通 / 紧急 */
enum class AlertLevel {
    /**
     * The pipeline also downgrades to this level for quiet hours and exhausted quota.
     */
    IGNORE,
    NORMAL,
    URGENT
}
