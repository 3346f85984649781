package com.zalrivel.app.data

/** 关键字匹配结果 */
data class MatchResult(
    val level: AlertLevel,
    val matchedKeyword: String?,
    val ruleId: String?,
    val reason: String
) {
    /** 命中了某条规则；IGNORE 级别的命中也要继续去重并记录。 */
    val shouldAlert: Boolean
        get() = ruleId != null

    companion object {
        val IGNORED = MatchResult(AlertLevel.IGNORE, null, null, "未命中任何规则")
    }
}
