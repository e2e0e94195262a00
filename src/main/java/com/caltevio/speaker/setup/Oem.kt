/*
 * Picks a Brand from the build's manufacturer and brand strings, then builds that brand's ordered
 * list of settings steps. Each step has instructions and its own candidate intents. A step's
 * candidates are explicit component intents into vendor settings screens, followed by this app's
 * info screen. launch walks such a list and starts the first activity that opens. This way the
 * standard app info page is the fallback when no vendor screen exists on the device.
 */
package com.caltevio.speaker.setup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Detects the device maker and lists its background-run settings steps. */
object Oem {

    /**
     * Matching is by substring and the first true branch wins, so order matters. realme is tested
     * before oppo, and a device whose strings name several brands resolves to the earliest case.
     * For example, manufacturer "Xiaomi" with brand "POCO" gives "xiaomi poco", which hits the
     * first branch.
     */
    fun brand(): Brand {
        // Joining both fields means a keyword in either one is enough to match.
        val s = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return when {
            "xiaomi" in s || "redmi" in s || "poco" in s -> Brand.XIAOMI
            "realme" in s -> Brand.REALME
            "oppo" in s -> Brand.OPPO
            "vivo" in s || "iqoo" in s -> Brand.VIVO
            "samsung" in s -> Brand.SAMSUNG
            "huawei" in s || "honor" in s -> Brand.HUAWEI
            "oneplus" in s -> Brand.ONEPLUS
            else -> Brand.OTHER
        }
    }

    /** App info screen for this app. */
    fun appDetails(ctx: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${ctx.packageName}"))

    /** OEM-specific intents first, app info last. */
    fun steps(ctx: Context, brand: Brand = brand()): List<OemStep> {
        // Built once and placed last in every step's candidates, so each list ends with an intent
        // that opens the standard app details screen for this package.
        val appInfo = appDetails(ctx)
        // The when expression must cover every Brand, so a new enum constant will not compile
        // until it gets a branch here.
        return when (brand) {
            // The battery step's vendor intent carries this app's package name and label as
            // extras. The Recents lock step offers only app info, because its instructions are
            // carried out in Recents.
            Brand.XIAOMI -> listOf(
                OemStep(
                    "mi_auto", "Turn on Autostart",
                    "Security > Permissions > Autostart > switch ON for Alex's Speaker.",
                    listOf(
                        comp("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "mi_batt", "Battery saver: No restrictions",
                    "Open App info > Battery saver > choose No restrictions.",
                    listOf(
                        comp("com.miui.powerkeeper",
                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                            .putExtra("package_name", ctx.packageName)
                            .putExtra("package_label", "Alex's Speaker"),
                        appInfo
                    )
                ),
                OemStep(
                    "mi_lock", "Lock the app in Recents",
                    "Open Recents, long-press the app card (or tap the lock icon), choose Lock.",
                    listOf(appInfo)
                )
            )

            // Oppo and Realme share one list. Three vendor components are tried in turn for
            // auto-launch before falling back to app info.
            Brand.OPPO, Brand.REALME -> listOf(
                OemStep(
                    "op_auto", "Allow auto-launch",
                    "Settings > Apps > Auto launch (or App management > Alex's Speaker > Auto launch) > ON.",
                    listOf(
                        comp("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        comp("com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                        comp("com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "op_bg", "Allow background activity",
                    "App info > Battery usage > turn on Allow background activity and Allow auto launch.",
                    listOf(appInfo)
                ),
                OemStep(
                    "op_lock", "Lock the app in Recents",
                    "Open Recents, tap the three dots or lock icon on the app card, choose Lock.",
                    listOf(appInfo)
                )
            )

            // Autostart tries components from two vendor packages in turn, and background power
            // tries one vendor screen. Both end with app info.
            Brand.VIVO -> listOf(
                OemStep(
                    "vi_auto", "Allow autostart",
                    "iManager / Settings > Apps > Autostart > switch ON for Alex's Speaker.",
                    listOf(
                        comp("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                        comp("com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "vi_bg", "Allow high background power use",
                    "Settings > Battery > Background power consumption > allow Alex's Speaker.",
                    listOf(
                        comp("com.vivo.abe",
                            "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "vi_lock", "Lock the app in Recents",
                    "Open Recents, pull the app card down (or tap the lock icon).",
                    listOf(appInfo)
                )
            )

            // Two battery screens from different vendor packages are tried in order before app
            // info.
            Brand.SAMSUNG -> listOf(
                OemStep(
                    "sm_sleep", "Never sleeping apps",
                    "Settings > Battery > Background usage limits > Never sleeping apps > add Alex's Speaker. Remove it from Sleeping apps.",
                    listOf(
                        comp("com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity"),
                        comp("com.samsung.android.sm_cn",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "sm_batt", "Battery: Unrestricted",
                    "App info > Battery > choose Unrestricted.",
                    listOf(appInfo)
                )
            )

            // One step with two components from the same vendor package, tried in order, then app
            // info.
            Brand.HUAWEI -> listOf(
                OemStep(
                    "hw_launch", "Manage app launch manually",
                    "Settings > Battery > App launch > Alex's Speaker > Manage manually > turn on Auto-launch, Secondary launch and Run in background.",
                    listOf(
                        comp("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        comp("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                        appInfo
                    )
                )
            )

            // Auto-launch tries one vendor screen, and the Recents lock step has only app info.
            Brand.ONEPLUS -> listOf(
                OemStep(
                    "oneplus_auto", "Allow auto-launch",
                    "Settings > Apps > Auto-launch (or Battery > Advanced) > ON for Alex's Speaker.",
                    listOf(
                        comp("com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
                        appInfo
                    )
                ),
                OemStep(
                    "oneplus_lock", "Lock the app in Recents",
                    "Open Recents, tap the app icon on the card, choose Lock.",
                    listOf(appInfo)
                )
            )

            // Unrecognized devices get a single generic step whose only target is the app info
            // screen.
            Brand.OTHER -> listOf(
                OemStep(
                    "gen_batt", "Battery: Unrestricted",
                    "App info > Battery (or App battery usage) > Unrestricted. If you see Background activity or Autostart, turn them on.",
                    listOf(appInfo)
                )
            )
        }
    }

    /** Try candidate intents in order; true if one opened. */
    fun launch(ctx: Context, candidates: List<Intent>): Boolean {
        // List order is priority: once a candidate starts without throwing, the later ones are
        // never tried.
        for (i in candidates) {
            // A missing component throws ActivityNotFoundException and a blocked one throws
            // SecurityException. Catching Exception treats both as a signal to try the next
            // candidate.
            try {
                // The intent is copied before the flag is added, so the shared appInfo instance is
                // not changed. NEW_TASK lets this start from a context that is not an Activity.
                ctx.startActivity(Intent(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Exception) {
                // try next
            }
        }
        // Reached for an empty list, or when every candidate threw.
        return false
    }

    /** Explicit intent for the given component. */
    private fun comp(pkg: String, cls: String): Intent = Intent().setComponent(
        ComponentName(pkg, cls)
    )
}
