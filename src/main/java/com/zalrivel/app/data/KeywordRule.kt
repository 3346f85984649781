package com.zalrivel.app.data

/** 关键字规则 */
data class KeywordRule(
    val id: String,
    val name: String,
    val level: AlertLevel,
    val keywords: List<String>,
    val senderPattern: String? = null,
    val enabled: Boolean = true,
    val dedupWindowSeconds: Int = 120,
    val vibrateOnNormal: Boolean = true,
    val note: String = "",
    val priority: Int = 0,
    val appPackage: String? = null
) {
    /** 界面展示用的应用/包名，未限定时为空串 */
    val appLabel: String
        get() = appPackage.orEmpty()
}
