package com.zalrivel.app.core

/**
 * Known SMS app packages; the current default SMS app is also accepted.
 */
object KnownSmsApps {
    /**
     * Repeated entries collapse in the set; lookup is exact string equality, never a prefix.
     */
    private val EXACT = setOf(
        // Google / AOSP
        "com.google.android.mms",
        "com.google.android.apps.messaging",
        "com.android.messaging",
        "com.android.mms",
        "com.google.android.providers.telephony",
        // Samsung
        "com.samsung.android.messaging",
        "com.sec.android.mms",
        // Huawei
        "com.android.mms",
        "com.huawei.mms",
        // OPPO
        "com.android.mms",
        "com.nearme.mms",
        // vivo
        "com.android.mms",
        "com.vivo.mms",
        // China Mobile
        "com.chinamobile.mmms",
        "com.greenpoint.android.mms",
        // ZTE
        "com.zte.mms",
        // HTC
        "com.htc.mms",
        // LG U+
        "com.lguplus.mms",
        // KT
        "com.kt.mms",
        // Xiaomi
        "com.miui.mms",
        // OnePlus
        "com.oneplus.mms",
    )

    fun isSmsApp(packageName: String?, defaultSmsPackage: String? = null): Boolean {
        // This check must come first: with both arguments null, the equality below would be true.
        if (packageName.isNullOrEmpty()) return false
        if (packageName in EXACT) return true
        // The current default SMS app is accepted even when absent from the list.
        if (packageName == defaultSmsPackage) return true
        return false
    }
}
