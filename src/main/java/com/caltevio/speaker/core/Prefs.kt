/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes each one as a
 * typed property whose getter supplies a default and whose setter writes through `apply()`. Some
 * setters clamp the value before storing it, but the getters do not re-check what is already
 * stored. Every stored change fires the registered listener, which calls `onChanged`; that copies
 * the enable and mute state into `Live`, rebuilds `Fmt.cfg` from the currency and grouping
 * settings, and bumps `Live.tick`. Backups use `exportJson` and `importJson`, which round-trip the
 * raw key/value map with a type tag per entry. `resetSettings` clears every key outside a fixed
 * keep list, after which the getters fall back to their defaults.
 */
package com.caltevio.speaker.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Shared preferences settings helper. */
class Prefs(ctx: Context) {
    /**
     * Uses the application context, so the preferences are not tied to the lifetime of the context
     * passed in. Kept internal so other code in the module can read keys that have no accessor
     * here.
     */
    internal val sp = ctx.applicationContext.getSharedPreferences("speaker", Context.MODE_PRIVATE)

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners, and a
     * listener created inline could be garbage-collected and stop firing. Ignores which key
     * changed and always refreshes everything.
     */
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChanged() }

    init {
        // Registration happens before the first push, so a write made right after construction
        // still reaches `Live` and `Fmt`.
        sp.registerOnSharedPreferenceChangeListener(changeListener)
        // Seeds `Live` and `Fmt.cfg` from the stored values, since the listener fires only on
        // later changes.
        onChanged()
    }

    /** Pushes the current settings into the shared live state and formatter. */
    private fun onChanged() {
        Live.enabled.value = enabled
        Live.mutedUntil.value = mutedUntil
        // The grouping flag is true only for the exact string "indian", so the default "intl" or
        // any other value gives false.
        Fmt.cfg = FmtCfg(currency, grouping == "indian", devDigits)
        // Incremented on every change so observers of `tick` re-read settings even when `enabled`
        // and `mutedUntil` did not change.
        Live.tick.value++
    }

    /**
     * Besides this getter, `onChanged` mirrors the value into `Live.enabled`.
     */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", true)
        set(v) { sp.edit().putBoolean("enabled", v).apply() }

    var lang: String
        get() = sp.getString("lang", "mix")!!
        set(v) { sp.edit().putString("lang", v).apply() }

    var namePrefix: String
        get() = sp.getString("prefix", "")!!
        set(v) { sp.edit().putString("prefix", v).apply() }

    var rate: Float
        get() = sp.getFloat("rate", 1.0f)
        set(v) { sp.edit().putFloat("rate", v.coerceIn(0.7f, 1.4f)).apply() }

    /**
     * Unlike `rate`, pitch is stored without clamping.
     */
    var pitch: Float
        get() = sp.getFloat("pitch", 1.0f)
        set(v) { sp.edit().putFloat("pitch", v).apply() }

    var volumeBoost: Boolean
        get() = sp.getBoolean("boost", true)
        set(v) { sp.edit().putBoolean("boost", v).apply() }

    /**
     * The stored value also decides the default of `repeatTimes` while the "repeat" key is absent.
     */
    var doubleAnnounce: Boolean
        get() = sp.getBoolean("double", false)
        set(v) { sp.edit().putBoolean("double", v).apply() }

    var doubleGapMs: Long
        get() = sp.getLong("gap", 1300L)
        set(v) { sp.edit().putLong("gap", v.coerceIn(1200L, 1500L)).apply() }

    /**
     * Stored as given, with no range applied.
     */
    var startDelayMs: Long
        get() = sp.getLong("delay", 600L)
        set(v) { sp.edit().putLong("delay", v).apply() }

    var dedupeSeconds: Int
        get() = sp.getInt("dedupe", 12)
        set(v) { sp.edit().putInt("dedupe", v.coerceIn(8, 15)).apply() }

    /**
     * Returns -1 until an hour has been written. `quietEndHour` uses the same default.
     */
    var quietStartHour: Int
        get() = sp.getInt("qs", -1)
        set(v) { sp.edit().putInt("qs", v).apply() }

    var quietEndHour: Int
        get() = sp.getInt("qe", -1)
        set(v) { sp.edit().putInt("qe", v).apply() }

    var respectDnd: Boolean
        get() = sp.getBoolean("dnd", false)
        set(v) { sp.edit().putBoolean("dnd", v).apply() }

    var shopMode: Boolean
        get() = sp.getBoolean("shop", false)
        set(v) { sp.edit().putBoolean("shop", v).apply() }

    var festivalTags: Boolean
        get() = sp.getBoolean("festival", true)
        set(v) { sp.edit().putBoolean("festival", v).apply() }

    /**
     * Excluded from export and kept by `resetSettings`, so it survives a reset but is not carried
     * into a backup.
     */
    var lastFestivalStamp: String
        get() = sp.getString("fest_stamp", "")!!
        set(v) { sp.edit().putString("fest_stamp", v).apply() }

    var summaryHour: Int
        get() = sp.getInt("summary_hour", -1)
        set(v) { sp.edit().putInt("summary_hour", v).apply() }

    var theme: String
        get() = sp.getString("theme", "light")!!
        set(v) { sp.edit().putString("theme", v).apply() }

    var dynamicColor: Boolean
        get() = sp.getBoolean("dynamic", false)
        set(v) { sp.edit().putBoolean("dynamic", v).apply() }

    /** Kept for backward compat — used as the font_scale default. */
    var bigText: Boolean
        get() = sp.getBoolean("big_text", false)
        set(v) { sp.edit().putBoolean("big_text", v).apply() }

    var highContrast: Boolean
        get() = sp.getBoolean("contrast", false)
        set(v) { sp.edit().putBoolean("contrast", v).apply() }

    var bubble: Boolean
        get() = sp.getBoolean("bubble", false)
        set(v) { sp.edit().putBoolean("bubble", v).apply() }

    var announceMode: String
        get() = sp.getString("announce_mode", "all")!!
        set(v) { sp.edit().putString("announce_mode", v).apply() }

    var minAmount: Int
        get() = sp.getInt("min_amount", 0)
        set(v) { sp.edit().putInt("min_amount", v).apply() }

    var bigAmount: Int
        get() = sp.getInt("big_amount", 0)
        set(v) { sp.edit().putInt("big_amount", v).apply() }

    var sayPerson: Boolean
        get() = sp.getBoolean("say_person", true)
        set(v) { sp.edit().putBoolean("say_person", v).apply() }

    var saySource: Boolean
        get() = sp.getBoolean("say_source", true)
        set(v) { sp.edit().putBoolean("say_source", v).apply() }

    /**
     * `toSet()` hands callers their own copy rather than the set instance owned by
     * SharedPreferences.
     */
    var mutedSources: Set<String>
        get() = sp.getStringSet("muted_sources", emptySet())!!.toSet()
        set(v) { sp.edit().putStringSet("muted_sources", v).apply() }

    var keepDays: Int
        get() = sp.getInt("keep_days", 0)
        set(v) { sp.edit().putInt("keep_days", v).apply() }

    var hideAmounts: Boolean
        get() = sp.getBoolean("hide_amounts", false)
        set(v) { sp.edit().putBoolean("hide_amounts", v).apply() }

    var appLock: Boolean
        get() = sp.getBoolean("app_lock", false)
        set(v) { sp.edit().putBoolean("app_lock", v).apply() }

    /**
     * The setter clamps to 0.2..1.0, so 0.1 is stored as 0.2.
     */
    var speechVolume: Float
        get() = sp.getFloat("speech_vol", 1.0f)
        set(v) { sp.edit().putFloat("speech_vol", v.coerceIn(0.2f, 1.0f)).apply() }

    var enginePkg: String
        get() = sp.getString("engine_pkg", "")!!
        set(v) { sp.edit().putString("engine_pkg", v).apply() }

    var voiceName: String
        get() = sp.getString("voice_name", "")!!
        set(v) { sp.edit().putString("voice_name", v).apply() }

    var chime: Boolean
        get() = sp.getBoolean("chime", false)
        set(v) { sp.edit().putBoolean("chime", v).apply() }

    /**
     * While no "repeat" key exists, the default follows the "double" key: 2 if it is true,
     * otherwise 1. Once set, the clamped 1..3 value wins, and "double" is left unchanged.
     */
    var repeatTimes: Int
        get() = sp.getInt("repeat", if (sp.getBoolean("double", false)) 2 else 1)
        set(v) { sp.edit().putInt("repeat", v.coerceIn(1, 3)).apply() }

    /**
     * `speechOptions` reduces this to a flag that is true only for the exact value "digits".
     */
    var amountStyle: String
        get() = sp.getString("amt_style", "words")!! // words | digits
        set(v) { sp.edit().putString("amt_style", v).apply() }

    var sayPaisa: Boolean
        get() = sp.getBoolean("say_paisa", true)
        set(v) { sp.edit().putBoolean("say_paisa", v).apply() }

    var sayTime: Boolean
        get() = sp.getBoolean("say_time", false)
        set(v) { sp.edit().putBoolean("say_time", v).apply() }

    var sayBalance: Boolean
        get() = sp.getBoolean("say_balance", false)
        set(v) { sp.edit().putBoolean("say_balance", v).apply() }

    var sayNewSender: Boolean
        get() = sp.getBoolean("say_new", false)
        set(v) { sp.edit().putBoolean("say_new", v).apply() }

    var sayDayTotal: Boolean
        get() = sp.getBoolean("say_total", false)
        set(v) { sp.edit().putBoolean("say_total", v).apply() }

    var sayDayCount: Boolean
        get() = sp.getBoolean("say_count", false)
        set(v) { sp.edit().putBoolean("say_count", v).apply() }

    var firstNameOnly: Boolean
        get() = sp.getBoolean("first_name", false)
        set(v) { sp.edit().putBoolean("first_name", v).apply() }

    var closingPhrase: String
        get() = sp.getString("closing", "")!!
        set(v) { sp.edit().putString("closing", v).apply() }

    /** Custom phrasing templates. */
    var tplIn: String
        get() = sp.getString("tpl_in", "")!!
        set(v) { sp.edit().putString("tpl_in", v).apply() }
    var tplOut: String
        get() = sp.getString("tpl_out", "")!!
        set(v) { sp.edit().putString("tpl_out", v).apply() }

    /**
     * This key and the two below it are kept by `resetSettings`. `vipPhrase` is not kept and is
     * cleared.
     */
    var pron: String
        get() = sp.getString("pron", "")!!
        set(v) { sp.edit().putString("pron", v).apply() }
    var vipNames: String
        get() = sp.getString("vip_names", "")!!
        set(v) { sp.edit().putString("vip_names", v).apply() }
    var vipPhrase: String
        get() = sp.getString("vip_phrase", "")!!
        set(v) { sp.edit().putString("vip_phrase", v).apply() }
    /**
     * Defaults to "ignore" when nothing is stored.
     */
    var failedMode: String
        get() = sp.getString("failed_mode", "ignore")!!
        set(v) { sp.edit().putString("failed_mode", v).apply() }

    var ignoreOtp: Boolean
        get() = sp.getBoolean("ignore_otp", true)
        set(v) { sp.edit().putBoolean("ignore_otp", v).apply() }
    var ignorePromo: Boolean
        get() = sp.getBoolean("ignore_promo", true)
        set(v) { sp.edit().putBoolean("ignore_promo", v).apply() }

    /**
     * Kept across `resetSettings`, like `mutedNames`.
     */
    var blockedWords: String
        get() = sp.getString("blocked_words", "")!!
        set(v) { sp.edit().putString("blocked_words", v).apply() }

    var mutedNames: String
        get() = sp.getString("muted_names", "")!!
        set(v) { sp.edit().putString("muted_names", v).apply() }

    var maxAmount: Int
        get() = sp.getInt("max_amount", 0)
        set(v) { sp.edit().putInt("max_amount", v).apply() }

    /** Bit mask of active days (7 bits). [DayMask.ALL] = every day. */
    var activeDays: Int
        get() = sp.getInt("active_days", DayMask.ALL)
        set(v) { sp.edit().putInt("active_days", v and DayMask.ALL).apply() }

    var burstLimit: Int
        get() = sp.getInt("burst", 0)
        set(v) { sp.edit().putInt("burst", v).apply() }

    var holdDuringCall: Boolean
        get() = sp.getBoolean("hold_call", true)
        set(v) { sp.edit().putBoolean("hold_call", v).apply() }

    var screenMode: String
        get() = sp.getString("screen_mode", "any")!!
        set(v) { sp.edit().putString("screen_mode", v).apply() }

    var outputMode: String
        get() = sp.getString("output_mode", "any")!!
        set(v) { sp.edit().putString("output_mode", v).apply() }

    var missedSummary: Boolean
        get() = sp.getBoolean("missed_summary", true)
        set(v) { sp.edit().putBoolean("missed_summary", v).apply() }

    /**
     * Skipped by export but kept on reset, the same as `goalStamp`, `alertStamp`, `lastBackup` and
     * `lastNotifAt`.
     */
    var mutedStart: Long
        get() = sp.getLong("muted_start", 0L)
        set(v) { sp.edit().putLong("muted_start", v).apply() }

    var dailyGoal: Int
        get() = sp.getInt("daily_goal", 0)
        set(v) { sp.edit().putInt("daily_goal", v).apply() }

    var goalStamp: String
        get() = sp.getString("goal_stamp", "")!!
        set(v) { sp.edit().putString("goal_stamp", v).apply() }
    var monthlyGoal: Int
        get() = sp.getInt("monthly_goal", 0)
        set(v) { sp.edit().putInt("monthly_goal", v).apply() }

    var summaryPeriod: String
        get() = sp.getString("summary_period", "day")!!
        set(v) { sp.edit().putString("summary_period", v).apply() }
    var batteryAlert: Int
        get() = sp.getInt("battery_alert", 0)
        set(v) { sp.edit().putInt("battery_alert", v).apply() }
    /**
     * Skipped by export, and not in the reset keep list, so a reset returns it to false.
     */
    var batteryAlerted: Boolean
        get() = sp.getBoolean("battery_alerted", false)
        set(v) { sp.edit().putBoolean("battery_alerted", v).apply() }
    var listenerAlert: Boolean
        get() = sp.getBoolean("listener_alert", true)
        set(v) { sp.edit().putBoolean("listener_alert", v).apply() }
    var alertStamp: Long
        get() = sp.getLong("alert_stamp", 0L)
        set(v) { sp.edit().putLong("alert_stamp", v).apply() }
    var notifTotal: Boolean
        get() = sp.getBoolean("notif_total", true)
        set(v) { sp.edit().putBoolean("notif_total", v).apply() }
    var notifPrivate: Boolean
        get() = sp.getBoolean("notif_private", false)
        set(v) { sp.edit().putBoolean("notif_private", v).apply() }

    var shake: Boolean
        get() = sp.getBoolean("shake", false)
        set(v) { sp.edit().putBoolean("shake", v).apply() }

    /** Floating bubble. */
    var bubbleSize: Int
        get() = sp.getInt("bubble_size", 1) // 0..2
        set(v) { sp.edit().putInt("bubble_size", v.coerceIn(0, 2)).apply() }
    /**
     * The setter clamps to 30..100, and `bubbleSize` clamps to 0..2.
     */
    var bubbleAlpha: Int
        get() = sp.getInt("bubble_alpha", 100) // 30..100
        set(v) { sp.edit().putInt("bubble_alpha", v.coerceIn(30, 100)).apply() }
    /**
     * `bubbleX` and `bubbleY` are kept on reset, so the bubble stays where it was placed. A
     * `bubbleY` of -1 is the value returned before any position is saved.
     */
    var bubbleX: Int
        get() = sp.getInt("bubble_x", 0)
        set(v) { sp.edit().putInt("bubble_x", v).apply() }

    var bubbleY: Int
        get() = sp.getInt("bubble_y", -1)
        set(v) { sp.edit().putInt("bubble_y", v).apply() }

    var secureScreen: Boolean
        get() = sp.getBoolean("secure_screen", false)
        set(v) { sp.edit().putBoolean("secure_screen", v).apply() }

    var lockTimeoutSec: Int
        get() = sp.getInt("lock_timeout", 0)
        set(v) { sp.edit().putInt("lock_timeout", v).apply() }

    var storeRaw: Boolean
        get() = sp.getBoolean("store_raw", true)
        set(v) { sp.edit().putBoolean("store_raw", v).apply() }

    /** Look & feel. */
    var accent: String
        get() = sp.getString("accent", "green")!!
        set(v) { sp.edit().putString("accent", v).apply() }
    var amoled: Boolean
        get() = sp.getBoolean("amoled", false)
        set(v) { sp.edit().putBoolean("amoled", v).apply() }

    /** Font scale 0.8..1.6; defaults from bigText. */
    var fontScale: Float
        get() = sp.getFloat("font_scale", if (sp.getBoolean("big_text", false)) 1.3f else 1.0f)
        set(v) { sp.edit().putFloat("font_scale", v.coerceIn(0.8f, 1.6f)).apply() }
    /**
     * Read by `onChanged` into `Fmt.cfg`, so a change here takes effect in formatting without
     * further calls.
     */
    var currency: String
        get() = sp.getString("currency", "Rs")!!
        set(v) { sp.edit().putString("currency", v).apply() }
    var grouping: String
        get() = sp.getString("grouping", "intl")!! // intl | indian
        set(v) { sp.edit().putString("grouping", v).apply() }
    var devDigits: Boolean
        get() = sp.getBoolean("dev_digits", false)
        set(v) { sp.edit().putBoolean("dev_digits", v).apply() }
    var compact: Boolean
        get() = sp.getBoolean("compact", false)
        set(v) { sp.edit().putBoolean("compact", v).apply() }
    /**
     * The setter clamps to 0..4, so 7 is stored as 4.
     */
    var startTab: Int
        get() = sp.getInt("start_tab", 0)
        set(v) { sp.edit().putInt("start_tab", v.coerceIn(0, 4)).apply() }

    var keepScreenOn: Boolean
        get() = sp.getBoolean("keep_on", false)
        set(v) { sp.edit().putBoolean("keep_on", v).apply() }

    var haptics: Boolean
        get() = sp.getBoolean("haptics", true)
        set(v) { sp.edit().putBoolean("haptics", v).apply() }

    /**
     * Excluded from export and kept on reset, so a backup never carries this location.
     */
    var backupUri: String
        get() = sp.getString("backup_uri", "")!!
        set(v) { sp.edit().putString("backup_uri", v).apply() }

    var backupDays: Int
        get() = sp.getInt("backup_days", 0)
        set(v) { sp.edit().putInt("backup_days", v).apply() }

    var lastBackup: Long
        get() = sp.getLong("last_backup", 0L)
        set(v) { sp.edit().putLong("last_backup", v).apply() }

    var lastNotifAt: Long
        get() = sp.getLong("last_notif", 0L)
        set(v) { sp.edit().putLong("last_notif", v).apply() }

    // ── Import / export (settings ↔ JSON) ──────────────────────────────────

    private val skipKeys =
        setOf("onboarded", "muted_until", "muted_start", "fest_stamp", "goal_stamp", "battery_alerted", "alert_stamp", "last_backup", "last_notif", "blocked_seen", "backup_uri")

    /** Serialize all user settings to a readable JSON string. */
    fun exportJson(): String {
        // Each entry becomes an object with "k" (key), "t" (type tag) and "v" (value), which
        // `importJson` reads back.
        val arr = JSONArray()
        // `sp.all` includes keys with no property here, such as "allowed_pkgs",
        // "custom_sms_senders" and "allow_all", so those are exported too.
        for ((k, v) in sp.all) {
            // `skipKeys` removes per-device stamps and runtime state such as mute times and the
            // backup location, so they are never exported.
            if (k in skipKeys || v == null) continue
            val o = JSONObject().put("k", k)
            // Floats are widened to double for JSON and narrowed back on import. Set items are
            // written as strings, and any other type is skipped without being added.
            when (v) {
                is Boolean -> o.put("t", "b").put("v", v)
                is Int -> o.put("t", "i").put("v", v)
                is Long -> o.put("t", "l").put("v", v)
                is Float -> o.put("t", "f").put("v", v.toDouble())
                is String -> o.put("t", "s").put("v", v)
                is Set<*> -> o.put("t", "ss").put("v", JSONArray(v.map { it.toString() }))
                else -> continue
            }
            arr.put(o)
        }
        // The "app" marker is the only field `importJson` checks before trusting the payload.
        // `toString(2)` indents the output for readability.
        return JSONObject().put("app", "CaltevioSpeaker").put("settings", arr).toString(2)
    }

    /** Overwrite settings from a JSON backup. Returns the number applied, -1 on error. */
    fun importJson(json: String): Int = runCatching {
        // Bad JSON, a missing field or a wrong value type throws inside `runCatching`, and the
        // whole call then yields -1.
        val root = JSONObject(json)
        // The inline lambda lets this `return` exit `importJson` directly with -1 when the marker
        // does not match.
        if (root.optString("app") != "CaltevioSpeaker") return -1
        val arr = root.getJSONArray("settings")
        // All writes go into one editor, so an exception part-way through discards every pending
        // change instead of leaving a partial import.
        val e = sp.edit()
        var count = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val k = o.getString("k")
            // Values go straight into the editor, bypassing the setters, so clamps and the
            // denylist filter on "allowed_pkgs" do not apply. Keys in `skipKeys` are still written
            // if a backup contains them, and keys absent from the backup are left unchanged.
            when (o.getString("t")) {
                "b" -> e.putBoolean(k, o.getBoolean("v"))
                "i" -> e.putInt(k, o.getInt("v"))
                "l" -> e.putLong(k, o.getLong("v"))
                "f" -> e.putFloat(k, o.getDouble("v").toFloat())
                "s" -> e.putString(k, o.getString("v"))
                "ss" -> {
                    val items = o.getJSONArray("v")
                    e.putStringSet(k, (0 until items.length()).map { items.getString(it) }.toSet())
                }
                else -> continue
            }
            // Counts only entries with a known type tag. For example, three entries with one
            // unknown tag return 2.
            count++
        }
        // `apply` writes in the background, and the listener runs `onChanged` for the changed
        // keys, so `Live` and `Fmt` follow the imported values.
        e.apply(); count
    }.getOrDefault(-1)

    /** Reset settings to defaults, keeping a fixed set of keys. */
    fun resetSettings() {
        // Unlike `skipKeys`, this keeps lists the user built up (pronunciations, VIP and muted
        // names, blocked words, allowed packages) and the bubble position. "muted_until" and
        // "custom_sms_senders" are not kept, so a reset also unmutes and clears custom senders.
        val keep = setOf("onboarded", "allowed_pkgs", "blocked_seen", "fest_stamp", "pron", "vip_names", "muted_names", "blocked_words", "backup_uri", "bubble_x", "bubble_y", "goal_stamp", "alert_stamp", "last_backup", "last_notif", "muted_start")
        val e = sp.edit()
        // Only keys present now are removed. Their getters then return the defaults written in
        // each property.
        sp.all.keys.filterNot { it in keep }.forEach { e.remove(it) }
        e.apply()
    }

    /**
     * Kept on reset and never exported.
     */
    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) { sp.edit().putBoolean("onboarded", v).apply() }

    /** Always false; the setter only ever stores false. */
    var allowAllApps: Boolean
        get() = false
        set(v) { sp.edit().putBoolean("allow_all", false).apply() }

    /** Allowed notification-source packages, never including denylisted ones. */
    var allowedPkgs: Set<String>
        get() = (sp.getStringSet("allowed_pkgs", emptySet()) ?: emptySet())
            .filterNot { PackageFilter.isDenylisted(it) }.toSet()
        set(v) { sp.edit().putStringSet("allowed_pkgs", v.filterNot { p -> PackageFilter.isDenylisted(p) }.toSet()).apply() }

    /**
     * Returns the stored set itself without copying, unlike `mutedSources`.
     */
    var customSmsSenders: Set<String>
        get() = sp.getStringSet("custom_sms_senders", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("custom_sms_senders", v).apply() }

    /**
     * Stored as one "|"-joined string. An empty string splits to a single empty item, which the
     * filter drops, giving an empty list.
     */
    var blockedSeen: List<String>
        get() = sp.getString("blocked_seen", "")!!.split("|").filter { it.isNotEmpty() }
        set(v) { sp.edit().putString("blocked_seen", v.joinToString("|")).apply() }

    fun noteBlocked(pkg: String) {
        // Puts `pkg` first, removes its earlier copy and keeps at most 30 entries. For example,
        // ["a","b"] noted with "b" becomes ["b","a"].
        blockedSeen = (listOf(pkg) + blockedSeen.filter { it != pkg }).take(30)
    }

    /**
     * Mirrored into `Live.mutedUntil` by `onChanged`. It is not exported and is cleared by
     * `resetSettings`.
     */
    var mutedUntil: Long
        get() = sp.getLong("muted_until", 0L)
        set(v) { sp.edit().putLong("muted_until", v).apply() }

    /** Snapshot of the speaking-relevant options. */
    fun speechOptions() = SpeechOptions(
        lang,
        namePrefix,
        amountStyle == "digits",
        sayPaisa,
        firstNameOnly,
        tplIn,
        tplOut,
        closingPhrase,
        pron,
        vipPhrase,
    )
}
