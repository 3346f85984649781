/*
 * Collects the state of each condition the SMS alert path depends on into a list of Item rows,
 * each with a pass flag, a criticality flag and an optional settings Intent. The conditions are
 * notification-listener access and its live connection, the keep-alive service, notification
 * posting, battery-optimization exemption, full-screen intents and Do Not Disturb access. check
 * builds the rows in a fixed order, and backgroundProtectionItem adds a vendor-specific guide
 * chosen by deviceFamily from Build brand and manufacturer. The vendor helpers share one path:
 * powerPackages narrows candidates to the detected family, powerEntries keeps only activities that
 * can actually be started, and openBackgroundSettings tries them before generic settings pages
 * through tryStart. The object keeps no mutable state of its own and rereads SmsPipeline and
 * KeepAliveService on every call.
 */
package com.zalrivel.app.keepalive

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.zalrivel.app.core.SmsPipeline
import com.zalrivel.app.data.RuleStore
import com.zalrivel.app.listener.DirectSmsReceiver
import com.zalrivel.app.listener.SmsNotificationListener
import java.util.Locale

/**
 * 集中检查所有可能导致通知收不到的关键条件,并给出可操作的解决入口。
 */
object HealthChecker {

    /**
     * In most rows actionLabel drops to null once the condition passes while intent stays set, so
     * the two fields do not always move together.
     */
    data class Item(
        val title: String,
        val desc: String,
        val passed: Boolean,
        /** true=必须具备的条件;false=体验优化项 */
        val critical: Boolean,
        val actionLabel: String? = null,
        /** 点击后启动的 Intent;null 表示无需跳转(纯提示) */
        val intent: Intent? = null
    )

    /**
     * The lint suppression covers ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS used in row 6.
     */
    @SuppressLint("BatteryLife")
    fun check(context: Context): List<Item> {
        val pkg = context.packageName
        val items = mutableListOf<Item>()

        // 1. 通知读取权限。
        val direct = DirectSmsReceiver.isAvailable(context)
        /**
         * When DirectSmsReceiver reports availability, both listener rows become non-critical
         * through critical = !direct, but their passed flag still depends only on listener access
         * and connection.
         */
        val listener = hasNotificationAccess(context)
        items += Item(
            title = "通知读取权限",
            desc = if (listener) "已授予，短信通知可被读取" else "未授予。这是核心权限，必须开启，否则收不到任何短信",
            passed = listener,
            critical = !direct,
            actionLabel = if (listener) null else "去开启",
            intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        )

        // 2. 通知监听连接(系统回调)。
        val connected = listener && SmsPipeline.listenerConnected
        /**
         * Passing needs both the grant and the live flag; for example, granted but not yet
         * connected gives passed = false and the reconnect label rather than the authorize label.
         */
        items += Item(
            title = "通知监听连接",
            desc = when {
                !listener -> "未授权通知读取，无法建立监听连接"
                connected -> "系统已回调连接成功；授权与实际连接均正常"
                else -> "已授权，等待系统连接；守护开启时会定期请求重连"
            },
            passed = connected,
            critical = !direct,
            actionLabel = when {
                connected -> null
                listener -> "尝试重连"
                else -> "去授权"
            },
            intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        )

        // 3. 前台服务运行状态(主开关关闭时不要求运行)。
        val master = RuleStore.get(context).masterEnabled
        /**
         * The service state is read as a snapshot, so the row can be stale by the time it is
         * shown.
         */
        val fgRunning = KeepAliveService.is_running()
        /**
         * passed = !master || fgRunning, so with the master switch off a stopped service counts as
         * passing, and with it on only a running service does.
         */
        items += Item(
            title = "后台守护服务",
            desc = when {
                !master -> "守护已暂停，后台服务不应运行"
                fgRunning -> "前台服务运行中，每分钟检查监听连接"
                else -> "后台服务尚未运行，请返回应用并开启守护；系统可能限制后台启动"
            },
            passed = (!master) || fgRunning,
            critical = true,
            actionLabel = null
        )

        // 4. 后台运行保护入口。
        items += backgroundProtectionItem(context)

        // 5. 发送通知权限(运行时权限仅 Android 13+ 需要检查)。
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions treat
            // it as granted and rely on areNotificationsEnabled alone.
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true
        /**
         * The app-level notification toggle can be off on any API level, so it is checked even
         * when the permission is granted.
         */
        val notificationsEnabled = granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
        items += Item(
            title = "发送通知权限",
            desc = if (notificationsEnabled) "已授予，可以展示提醒通知" else "未授予，提醒无法显示在通知栏",
            passed = notificationsEnabled,
            critical = true,
            actionLabel = if (notificationsEnabled) null else "去开启",
            intent = null
        )

        // 6. 电池优化白名单。
        val pm = context.getSystemService(PowerManager::class.java)
        /**
         * A missing PowerManager yields null, which the == true comparison turns into not
         * exempted.
         */
        val ignoring = pm?.isIgnoringBatteryOptimizations(pkg) == true
        items += Item(
            title = "电池优化白名单",
            desc = if (ignoring) "已加入电池优化白名单；仍需允许厂商后台运行"
                   else "未加入。息屏后系统可能冻结进程，导致收不到提醒",
            passed = ignoring,
            critical = true,
            actionLabel = if (ignoring) null else "去设置",
            intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$pkg"))
        )

        // 7. 全屏通知权限(Android 14+)。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This row exists only on API 34 and above, so check returns 8 items there and 7 on
            // older versions.
            val nm = context.getSystemService(NotificationManager::class.java)
            val can = nm?.canUseFullScreenIntent() == true
            items += Item(
                title = "全屏通知权限",
                desc = if (can) "已授予，紧急提醒会弹出全屏界面" else "未授予。声音与震动仍会正常播放，仅少一个全屏弹窗",
                passed = can,
                critical = false,
                actionLabel = if (can) null else "去开启",
                intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$pkg"))
            )
        }

        // 8. 免打扰放行。
        val nm = context.getSystemService(NotificationManager::class.java)
        /**
         * A missing NotificationManager counts as no DND access, the same way as the battery
         * check.
         */
        val dnd = nm?.isNotificationPolicyAccessGranted == true
        items += Item(
            title = "免打扰放行",
            desc = if (dnd) "已授权，声音仍受系统闹钟音量与勿扰策略影响" else "未放行。开启手机免打扰时，紧急提醒可能没有声音",
            passed = dnd,
            critical = false,
            actionLabel = if (dnd) null else "去开启",
            intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        )

        return items
    }

    /**
     * Uses the same rule as the connection row in check, so both always agree for a given moment.
     */
    fun isListenerConnected(context: Context): Boolean =
        hasNotificationAccess(context) && SmsPipeline.listenerConnected

    fun hasNotificationAccess(context: Context): Boolean {
        val component = ComponentName(context, SmsNotificationListener::class.java)
        // From API 27 the platform reports listener access for a component directly; any exception
        // counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return runCatching {
                context.getSystemService(NotificationManager::class.java)
                    ?.isNotificationListenerAccessGranted(component) == true
            }.getOrDefault(false)
        }
        // Older versions read the secure setting, a colon-separated list of flattened component
        // names; a missing value or a read failure returns false.
        val enabled = runCatching {
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        }.getOrNull() ?: return false
        // Entries that fail to parse are dropped; for example,
        // "a/.X:com.zalrivel.app/…SmsNotificationListener" matches on its second entry.
        return enabled.split(':').mapNotNull { ComponentName.unflattenFromString(it) }.any { it == component }
    }

    private fun deviceFamily(): String {
        // BRAND is tried before MANUFACTURER, and lowercasing with Locale.ROOT keeps the matching
        // independent of the device language.
        val identity = listOf(Build.BRAND, Build.MANUFACTURER)
            .mapNotNull { it?.trim()?.lowercase(Locale.ROOT) }
        // The first recognized value wins; for example, brand "POCO" with manufacturer "Xiaomi"
        // gives "xiaomi", and two unknown values give "generic".
        return identity.firstNotNullOfOrNull {
            when (it) {
                "huawei" -> "huawei"
                "honor" -> "honor"
                "xiaomi", "redmi", "poco" -> "xiaomi"
                "oppo", "oneplus", "realme" -> "oppo"
                "vivo", "iqoo" -> "vivo"
                "samsung" -> "samsung"
                else -> null
            }
        } ?: "generic"
    }

    /**
     * The generic family maps to an empty list, which leaves powerEntries with no candidates.
     */
    private fun powerPackages(): List<String> = when (deviceFamily()) {
        "huawei" -> listOf("com.huawei.systemmanager")
        "xiaomi" -> listOf("com.miui.securitycenter", "com.miui.powerkeeper")
        "oppo" -> listOf("com.coloros.safecenter", "com.oplus.safecenter", "com.oplus.battery", "com.oneplus.security")
        "vivo" -> listOf("com.vivo.permissionmanager", "com.iqoo.secure")
        "honor" -> listOf("com.hihonor.systemmanager")
        "samsung" -> listOf("com.samsung.android.lool", "com.samsung.android.sm")
        else -> emptyList()
    }

    /**
     * passed is always false because none of these vendor settings can be read back.
     */
    private fun backgroundProtectionItem(context: Context): Item {
        val family = deviceFamily()
        // title and steps come from one when branch, so each family has its own heading and
        // numbered steps, joined with newlines.
        val (title, steps) = when (family) {
            "huawei" -> "华为 一键清理保护" to
                "① 在最近任务卡片菜单中锁定短信守护（如有）。\n② 在应用启动管理中找到短信守护，关闭自动管理并选择手动管理。\n③ 允许自启动、关联启动、后台活动（以系统提供的选项为准）。\nEMUI及支持Android应用的HarmonyOS版本入口可能不同。"
            "xiaomi" -> "小米/Redmi 一键清理保护" to
                "① 最近任务中长按短信守护卡片，通过菜单锁定应用。\n② 在系统设置中搜索自启动/后台自启动，允许短信守护。\n③ 在应用信息中查找电池或省电策略，选择无限制（如有）。\nMIUI/HyperOS 各版本的设置名称可能不同。"
            "oppo" -> "OPPO/一加/realme 一键清理保护" to
                "① 在最近任务的卡片菜单中锁定短信守护（如有）。\n② 在应用管理/自启动管理中允许自启动（如有）。\n③ 在应用耗电管理中允许后台活动、后台运行或关联启动（如有）。\nColorOS、氧OS及realme UI 各版本的设置名称可能不同。"
            "vivo" -> "iQOO/vivo 一键清理保护" to
                "① 最近任务中找到短信守护，通过菜单或下拉卡片锁定应用。\n② 在 i管家/应用权限管理中允许自启动。\n③ 在电池设置中允许后台运行/后台高耗电。\nOriginOS 各版本的设置名称可能不同。"
            "honor" -> "荣耀 一键清理保护" to
                "① 在最近任务卡片菜单中锁定短信守护（如有）。\n② 在应用启动管理中找到短信守护，改为手动管理（如有）。\n③ 允许自启动、关联启动和后台活动，并检查电池优化。\nMagicOS 各版本的设置名称可能不同。"
            "samsung" -> "三星 后台运行保护" to
                "① 在应用信息→电池中选择不受限制（如有）。\n② 在电池/设备维护的后台使用限制中，将短信守护移出休眠和深度休眠列表。\n③ 加入从不自动休眠的应用，并在最近任务中保持打开（如系统支持）。\nOne UI 各版本的设置名称可能不同。"
            else -> "清理内存保护（手动确认）" to
                "请在最近任务中锁定短信守护，并在系统设置中查找电池优化、自启动或允许后台运行。"
        }
        // The same closing note is appended to every family, including generic.
        val safeSteps = steps +
            "\n无法直达时会尝试应用信息或系统设置。以上需手动确认；强制停止后需重新打开应用。"
        val action = if (family == "generic") "应用设置" else "打开后台管理"
        // The first launchable vendor entry is used; if there is none, the row falls back to this
        // app's details page.
        val backgroundActivity = findOemPowerEntry(context)?.second
        return Item(title, safeSteps, passed = false, critical = false,
            actionLabel = action,
            intent = backgroundActivity ?: restrictedSettingsIntent(context))
    }

    /** 各厂商后台管理候选入口；使用前会校验导出、启用状态与权限。 */
    private val OEM_POWER_INTENTS = listOf(
        "小米/Redmi 自启动管理" to Intent().setComponent(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
        "华为 应用启动管理" to Intent().setComponent(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
        "华为 保护应用" to Intent().setComponent(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
        "华为 电池优化" to Intent().setComponent(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity")),
        "OPPO/一加 电池优化" to Intent().setComponent(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
        "OPPO 允许后台运行" to Intent().setComponent(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
        "vivo 后台高耗电" to Intent().setComponent(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
        "vivo 电池优化" to Intent().setComponent(
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
        "荣耀 启动管理" to Intent().setComponent(
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
        "三星 电池优化" to Intent().setComponent(
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"))
    )

    /**
     * 返回当前系统上可启动(已导出、已启用且权限允许)的厂商入口,按组件/action/data 去重。
     */
    private fun powerEntries(context: Context): List<Pair<String, Intent>> {
        val packages = powerPackages()
        // Explicit component intents come before package launch intents, so a deep link into the
        // vendor page is preferred over the vendor app's main screen.
        val candidates = OEM_POWER_INTENTS.filter { packages.contains(it.second.component?.packageName) } +
            packages.mapNotNull { pkg ->
                context.packageManager.getLaunchIntentForPackage(pkg)?.let { "手机管理" to it }
            }
        // An activity is kept only if it resolves, both it and its app are enabled, it is
        // exported, and any permission it declares is held. Duplicates by component, action and
        // data are then removed, and each Intent is copied so shared list entries are not handed
        // out.
        return candidates.filter { (_, intent) ->
            val info = intent.resolveActivityInfo(context.packageManager, 0)
            info != null && info.enabled && info.applicationInfo.enabled && info.exported &&
                (info.permission.isNullOrBlank() || context.checkSelfPermission(info.permission) == PackageManager.PERMISSION_GRANTED)
        }.distinctBy { Triple(it.second.component, it.second.action, it.second.data) }
            .map { (label, intent) -> label to Intent(intent) }
    }

    /**
     * Returns null on generic devices or when no vendor activity resolves.
     */
    fun findOemPowerEntry(context: Context): Pair<String, Intent>? = powerEntries(context).firstOrNull()

    fun fallbackBatterySettings(context: Context): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    fun restrictedSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    /**
     * The order runs from most specific to least: vendor entries, then app details, then the
     * battery optimization list, then the top-level settings screen.
     */
    fun openBackgroundSettings(context: Context): Boolean {
        val candidates = buildList {
            addAll(powerEntries(context).map { it.second })
            add(restrictedSettingsIntent(context))
            add(fallbackBatterySettings(context))
            add(Intent(Settings.ACTION_SETTINGS))
        }
        for (candidate in candidates) {
            // The first start that succeeds ends the loop, so later fallbacks are never opened.
            if (tryStart(context, candidate)) {
                // The message depends on the action. Launch intents carry ACTION_MAIN, while
                // explicit component intents have no action and fall to the else branch.
                val message = when {
                    candidate.action == Settings.ACTION_SETTINGS -> "已打开系统设置，请进入应用管理，找到短信守护并设置后台运行权限"
                    candidate.action == Intent.ACTION_MAIN -> "已打开手机管理，请查找电池、启动管理或后台运行，并按App中的本机指引设置"
                    candidate.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> "已打开应用信息，请查找电池、耗电管理或后台运行设置"
                    candidate.action == Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS -> "已打开电池优化设置，请找到短信守护并允许后台运行"
                    else -> "已打开后台管理，请按App中的本机指引设置短信守护"
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                return true
            }
        }
        // This is reached only if every candidate fails to start, including plain system settings.
        Toast.makeText(
            context,
            "系统未允许打开设置。请手动打开手机设置或手机管理，搜索后台运行、电池优化或自启动，并按App中的本机指引操作。",
            Toast.LENGTH_LONG
        ).show()
        return false
    }

    /**
     * A null intent returns false without logging. Starting a copy with FLAG_ACTIVITY_NEW_TASK
     * lets a non-activity context start it and leaves the caller's Intent unchanged.
     */
    fun tryStart(context: Context, intent: Intent?): Boolean = try {
        if (intent == null) false else {
            context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }
    } catch (e: Exception) {
        // Any exception from startActivity, such as an unresolvable or protected target, is logged
        // and reported as false, so the caller can move on to the next candidate.
        Log.w("HealthChecker", "跳转失败: ${intent?.component}", e)
        false
    }
}
