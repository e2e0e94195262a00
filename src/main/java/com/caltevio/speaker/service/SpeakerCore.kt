/*
 * Receives notification texts from apps, filters and parses them into payments, decides whether
 * each one is spoken, and stores every payment that gets past the filters. One instance is built
 * through get with the application context. Its init blocks load language overrides, build prefs
 * and the speech engine, prune old history, and start a coroutine that keeps the contacts map in
 * step with the database. handle runs its checks in a fixed order: package filters, parsing, text
 * rules, failed-payment handling, duplicate check, speak gates, call hold and rate limiting. It
 * then composes today's totals and extras into one line, speaks it under a wake lock and inserts a
 * row. The de-dupe maps and the burst pool are state shared across calls; isDuplicate is
 * synchronized and the pool has its own lock.
 */
package com.caltevio.speaker.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import com.caltevio.speaker.core.Analytics
import com.caltevio.speaker.core.AnnounceRules
import com.caltevio.speaker.core.Announcer
import com.caltevio.speaker.core.Balance
import com.caltevio.speaker.core.BurstLimiter
import com.caltevio.speaker.core.DayMask
import com.caltevio.speaker.core.Direction
import com.caltevio.speaker.core.Extras
import com.caltevio.speaker.core.Festivals
import com.caltevio.speaker.core.Goal
import com.caltevio.speaker.core.Languages
import com.caltevio.speaker.core.Names
import com.caltevio.speaker.core.PackageFilter
import com.caltevio.speaker.core.Payment
import com.caltevio.speaker.core.PaymentParser
import com.caltevio.speaker.core.Phrases
import com.caltevio.speaker.core.Prefs
import com.caltevio.speaker.core.SpeechComposer
import com.caltevio.speaker.core.SpeechEngine
import com.caltevio.speaker.core.TextRules
import com.caltevio.speaker.data.AppDb
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.widget.LastPaymentWidget
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * App-wide singleton that ties the speech engine to storage and applies the
 * user's speech rules.
 */
class SpeakerCore private constructor(private val app: Context) {

    init {
        // Load language overrides before prefs and the speech engine are built.
        Languages.loadOverrides(app)
    }

    val prefs = Prefs(app)
    /**
     * db is opened on first access. In construction it is touched only inside scope.launch (the
     * contacts collector and pruneHistory), so that first open happens on the IO dispatcher, not
     * on the thread calling get.
     */
    val db: AppDb by lazy { AppDb.get(app) }
    val engine = SpeechEngine(app, prefs)

    // Cache of sender → name, passed to the parser.
    @Volatile var contacts: Map<String, String> = emptyMap(); internal set
    /**
     * SupervisorJob keeps one failed child, such as a failing delete, from cancelling the contacts
     * collector or other launched work. The scope is never cancelled, which matches the singleton
     * living as long as the app.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        @Volatile private var inst: SpeakerCore? = null
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside synchronized stops two racing threads from each building one.
        // Passing applicationContext keeps the singleton from holding an Activity.
        fun get(ctx: Context): SpeakerCore = inst ?: synchronized(this) {
            inst ?: SpeakerCore(ctx.applicationContext).also { inst = it }
        }
    }

    init {
        // Tidy up expired payment history if a retention limit is set.
        pruneHistory()
        // Keep the contacts cache live.
        scope.launch {
            // This collector runs for the life of the scope. Each emission builds a fresh map and
            // swaps the volatile reference, so readers never see a half-filled map. If one number
            // appears twice, associate keeps the later name.
            db.contacts().observeAll().collect(ContactsCollector(this@SpeakerCore))
        }
    }

    /** Delete history older than the user's retention setting (if enabled). */
    fun pruneHistory() {
        val days = prefs.keepDays
        if (days <= 0) return
        scope.launch {
            runCatching {
                // Example: keepDays 30 gives a cutoff of now minus 30 × 86,400,000 = 2,592,000,000
                // ms. The 24L makes the product Long, so a large day count can't overflow Int.
                // runCatching means a failed delete is silently dropped.
                db.payments().deleteOlderThan(
                    System.currentTimeMillis() - days * 24L * 60 * 60 * 1000,
                )
            }
        }
    }

    // De-dupe state: notification ids seen recently, and the last time and
    // app that reported each amount + direction.
    private val seenIds = LinkedHashMap<String, Long>()
    /**
     * The key is "amount|direction" and the value is the last time and package that reported it.
     * Entries are overwritten per key rather than expired, so the window is always measured from
     * the latest report.
     */
    private val lastMoney = HashMap<String, Pair<Long, String>>()
    // Partial wake lock held while an announcement is spoken.
    private val pm: PowerManager by lazy { app.getSystemService(Context.POWER_SERVICE) as PowerManager }
    /**
     * With reference counting off, repeated acquire calls don't stack: a single release frees the
     * lock however many acquires came before. This is why handle can acquire once per announcement
     * without pairing each acquire with a release.
     */
    private val wl: PowerManager.WakeLock by lazy {
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "speaker:announce")
            .apply { setReferenceCounted(false) }
    }
    private val audio: AudioManager by lazy { app.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Rate limiter — when set, too many payments in a short window are
    // pooled into one spoken summary instead of speaking each one.
    private var burst = BurstLimiter(0)
    /**
     * Holds the limit the current BurstLimiter was built with, so handle can rebuild the limiter
     * when the setting changes. It starts at 0 to match BurstLimiter(0).
     */
    private var burstLimitSeen = 0
    private val burstPending = mutableListOf<Double>()

    /**
     * Ensures only one delayed flush job exists at a time. Payments pooled while the job is
     * waiting simply join burstPending and are drained by that same job.
     */
    @Volatile private var burstFlushScheduled = false

    /** True when this payment was already seen: the same notification id,
     *  the same text from the same app within 10 minutes, or the same amount
     *  and direction from a different app (one of them a messaging app)
     *  inside the user's de-dupe window. */
    @Synchronized
    fun isDuplicate(id: String, pkg: String, p: Payment): Boolean {
        val now = System.currentTimeMillis()
        // Expire ids older than 30 minutes and texts older than 10 minutes.
        seenIds.entries.removeIf { now - it.value > 30 * 60_000L }
        seenTexts.entries.removeIf { now - it.value > 10 * 60_000L }
        if (id.isNotEmpty()) {
            // put returns the previous timestamp, so a repeated id is refreshed and reported as a
            // duplicate in one step. An empty id, as sent by the one-argument overload, skips the
            // id check entirely.
            if (seenIds.put(id, now) != null) return true
        }
        // Text de-dupe: the same message from the same app, ignoring case and
        // whitespace, twice within 10 minutes.
        val norm = p.raw.lowercase()
            .replace(Regex("""\s+"""), " ").trim()
        // The key includes the package, so the same text from two different apps isn't caught
        // here; that case is left to the amount check below. Example: "Rs 500  Received" and "rs
        // 500 received" normalise to the same key.
        val textKey = "t|$pkg|$norm"
        val lastText = seenTexts[textKey]
        seenTexts[textKey] = now
        // The time is written before the check. A text repeated every 9 minutes therefore stays a
        // duplicate indefinitely, because each repeat refreshes its own timestamp.
        if (lastText != null && now - lastText < 10 * 60_000L) return true
        // Only a DIFFERENT app reporting the same movement inside the
        // user's window is treated as a duplicate, and at least one side
        // must be a messaging app.
        val key = "${p.amount}|${p.direction}"
        val prev = lastMoney[key]
        lastMoney[key] = now to pkg
        val win = prefs.dedupeSeconds * 1000L
        // Example: dedupeSeconds is 60, a bank app reports 500 IN at t, then a messaging app
        // reports 500 IN at t+20 s. The packages differ, one is a messaging app, and 20,000 <
        // 60,000, so the second report is a duplicate. The same app sending the same amount twice
        // never matches this rule.
        return prev != null && prev.second != pkg &&
            (PackageFilter.isMessaging(prev.second, app) || PackageFilter.isMessaging(pkg, app)) &&
            now - prev.first < win
    }
    /**
     * Passes an empty id and package, so the id check is skipped and the text and amount keys use
     * an empty package.
     */
    fun isDuplicate(p: Payment): Boolean = isDuplicate("", "", p)

    /** Quiet hours: true when now falls inside the configured range. */
    fun inQuietHours(): Boolean {
        val s = prefs.quietStartHour; val e = prefs.quietEndHour
        if (s < 0 || e < 0) return false
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // A negative hour on either side turns the feature off. Example with start 22 and end 6:
        // the range wraps midnight, so 23 and 3 are quiet and 6 is not. When start equals end, the
        // first branch gives an empty range and hours are never quiet.
        return if (s <= e) h in s until e else (h >= s || h < e)
    }

    /** Respect the phone's Do Not Disturb when the user asks for it. */
    private fun dndBlocks(): Boolean {
        if (!prefs.respectDnd) return false
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Any filter other than ALL or UNKNOWN blocks speech, including priority-only, alarms-only
        // and none.
        val f = nm.currentInterruptionFilter
        // ALL = open, UNKNOWN = unreadable — never block on those.
        return f != android.app.NotificationManager.INTERRUPTION_FILTER_ALL &&
            f != android.app.NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    /** Whether payments should currently be announced at all. */
    fun shouldSpeak(): Boolean =
        prefs.enabled && System.currentTimeMillis() >= prefs.mutedUntil &&
            (prefs.shopMode || (!inQuietHours() && !dndBlocks()))

    /** Whether the current "announce when" screen condition is satisfied. */
    private fun screenOk(): Boolean = when (prefs.screenMode) {
        "off" -> !pm.isInteractive
        "on" -> pm.isInteractive
        else -> true
    }

    /** Output guard: "headphones" speaks only with headphones connected,
     *  any other mode except "any" only without them. */
    private fun outputOk(): Boolean {
        val mode = prefs.outputMode
        if (mode == "any") return true
        val headphones = runCatching {
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        }.getOrDefault(false)
        // Only "headphones" requires a headset. Every other mode except "any" requires none to be
        // connected. A failed device query counts as no headphones, so "headphones" mode stays
        // silent and the other modes still speak.
        return if (mode == "headphones") headphones else !headphones
    }

    /** In a call, in a VoIP call, or a call is ringing. */
    private fun inCall(): Boolean = audio.mode == AudioManager.MODE_IN_CALL ||
        audio.mode == AudioManager.MODE_IN_COMMUNICATION ||
        audio.mode == AudioManager.MODE_RINGTONE

    /** Wait for the call to end (bounded), so a held payment is announced
     *  AFTER the call rather than dropped. */
    private suspend fun callEnded(): Boolean {
        // There are 45 checks 2 s apart. handle suspends for the whole wait, so the payment is
        // stored only after the call ends or the cap runs out.
        repeat(45) {                       // ~90 s cap, then give up
            if (!inCall()) return true
            delay(2_000)
        }
        return false
    }

    /** All "should we speak right now" conditions (excludes threshold/mute
     *  which the caller checks at the point of speaking). */
    private fun speakGate(): Boolean = shouldSpeak() &&
        DayMask.isActive(prefs.activeDays, java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK)) &&
        screenOk() && outputOk()

    /** Coalesce over-limit payments into one summary after a quiet gap. */
    private fun scheduleBurstFlush() {
        if (burstFlushScheduled) return
        burstFlushScheduled = true
        scope.launch {
            delay(9_000)
            val pending: List<Double>
            synchronized(burstPending) {
                // The list is copied and cleared under the lock, so payments pooled while the
                // summary is spoken go into the next batch. Example: 100, 250 and 50 pooled within
                // the 9 s gap are spoken as one summary with a count of 3 and the words for 400.
                pending = burstPending.toList(); burstPending.clear()
                // Reset under the same lock, so a payment pooled after the copy schedules a new
                // flush.
                burstFlushScheduled = false
            }
            if (pending.isNotEmpty()) {
                val lang = prefs.lang
                engine.speak(
                    Phrases.burst(lang, pending.size,
                        SpeechComposer.amountWords(lang, pending.sum())),
                )
            }
        }
    }

    /** Recent message texts, for the text-level duplicate check. */
    private val seenTexts = LinkedHashMap<String, Long>()

    /**
     * Suspends on database calls and possibly in callEnded. id feeds the notification-id de-dupe
     * and smsSender feeds the allow check. Every early return below happens before the insert, so
     * nothing is stored for those cases.
     */
    suspend fun handle(pkg: String, text: String, id: String = "",
                       smsSender: String? = null) {
        // Denylisted apps are dropped; apps that aren't allowed are only
        // looked at when they look like a payment app.
        if (PackageFilter.isDenylisted(pkg)) return
        // An app that isn't allowed but looks like a payment app gets through this first check.
        // That way, once parsed, it can be recorded through noteBlocked below.
        if (!PackageFilter.allows(pkg, smsSender, prefs.allowedPkgs, prefs.allowAllApps,
                prefs.customSmsSenders) && !PackageFilter.looksLikePayment(pkg)) return
        // Records that a timed lock was taken for speaking, so the finally block leaves it to
        // expire.
        var wakeHeld = false
        try {
        DebugLog.notificationSeen()
        // The contacts snapshot lets the parser turn a sender number into a saved name.
        val p = PaymentParser.parse(pkg, text, contacts)
        // null means no amount or direction was found. Only payment-looking packages get a debug
        // entry, so ordinary text from allowed apps isn't logged.
        if (p == null) {
            if (PackageFilter.looksLikePayment(pkg))
                DebugLog.ignore(pkg, "No amount or direction found", text)
            return
        }
        // Heartbeat: time of the last payment notification seen.
        prefs.lastNotifAt = System.currentTimeMillis()

        // Not allowed: remember the app for the settings list, stay quiet.
        if (!PackageFilter.allows(pkg, smsSender, prefs.allowedPkgs, prefs.allowAllApps,
                prefs.customSmsSenders)) {
            // The heartbeat has already been updated at this point, so a payment from a blocked
            // app still counts as seen.
            prefs.noteBlocked(pkg)
            DebugLog.ignore(pkg, "App not allowed (Settings > Apps that can speak)", text)
            return
        }
        // Lowercased once for all the text rules. The original text is kept for logs and the
        // balance parse.
        val norm = text.lowercase()
        if (prefs.ignoreOtp && TextRules.isOtp(norm))               { DebugLog.ignore(pkg, "Looks like an OTP message", text); return }
        if (prefs.ignorePromo && TextRules.isPromo(norm))            { DebugLog.ignore(pkg, "Looks like a promotion", text); return }
        if (TextRules.containsAny(norm, prefs.blockedWords))         { DebugLog.ignore(pkg, "Contains one of your blocked words", text); return }
        // A maxAmount of 0 or less turns the cap off. Example: with a cap of 50,000, an amount of
        // 60,000 is dropped and not stored.
        if (prefs.maxAmount > 0 && p.amount > prefs.maxAmount)       { DebugLog.ignore(pkg, "Amount is above your maximum", text); return }
        // Failed / refunded / pending payments: not money received.
        if (TextRules.isFailed(norm)) when (prefs.failedMode) {
            "ignore" -> {
                DebugLog.ignore(pkg, "Failed or pending payment", text); return
            }
            "say" -> {
                // Announce, don't save — a failed payment is not money.
                if (!isDuplicate(id, pkg, p) && speakGate()) {
                    // The duplicate check runs here too, so an announced failed payment still
                    // enters the de-dupe maps. A failedMode other than "ignore" or "say" falls
                    // through and the payment is handled like any other.
                    wl.acquire(8_000); wakeHeld = true
                    engine.speak(Announcer.failedText(p, prefs.speechOptions()))
                }
                DebugLog.ignore(pkg, "Failed payment: announced, not saved", text); return
            }
        }
        // Silently ignore the same payment (re-post / replay / duplicate reading).
        if (isDuplicate(id, pkg, p)) { DebugLog.ignore(pkg, "Same payment within ${prefs.dedupeSeconds} s", text); return }

        val incoming = p.direction == Direction.IN
        val mutedPerson = Names.matchesAny(p.person, prefs.mutedNames)

        // Decide whether this payment should be spoken.
        var shouldSpeak = AnnounceRules.allows(p, prefs.announceMode, prefs.minAmount, prefs.mutedSources) &&
            !mutedPerson &&
            speakGate()   // time / day / screen / output guards

        // Call-safety: a payment that arrives mid-call is held and
        // announced once the call ends, if it ends in time.
        if (shouldSpeak && prefs.holdDuringCall && inCall()) {
            // If the call is still going when the wait ends, the payment is not spoken but is
            // still stored below.
            shouldSpeak = callEnded()
        }

        // Rate limiter: over the limit, pool into one summary instead of
        // speaking (the payment itself is still always stored).
        var pooled = false
        if (shouldSpeak && prefs.burstLimit > 0) {
            if (burstLimitSeen != prefs.burstLimit) {
                // Rebuilding the limiter on a setting change starts it from a fresh BurstLimiter.
                burst = BurstLimiter(prefs.burstLimit); burstLimitSeen = prefs.burstLimit
            }
            if (!burst.allow(System.currentTimeMillis())) {
                synchronized(burstPending) { burstPending += p.amount }
                scheduleBurstFlush()
                // pooled marks the row as announced, because the amount will be spoken in the
                // summary.
                shouldSpeak = false; pooled = true
            }
        }

        // Today's incoming total and count, including this payment.
        val dao = db.payments()
        val todayStart = Analytics.startOfDay(System.currentTimeMillis())
        val totalBefore = if (incoming) dao.sum("IN", todayStart) else null
        val afterTotal = totalBefore?.let { it.total + p.amount }
        // dao.sum reads today's stored incoming total before the insert, so adding this payment
        // gives the figure after it. Example: 9,000 across 4 payments plus 1,500 gives 10,500 and
        // 5. For outgoing payments nothing is queried and both values are null.
        val afterCount = totalBefore?.let { it.cnt + 1 }

        // Daily goal: flagged once per day when received money reaches the target.
        var goalHit = false
        if (incoming && afterTotal != null && Goal.reached(afterTotal, prefs.dailyGoal)) {
            val stamp = LocalDate.now().toString()
            if (prefs.goalStamp != stamp) {
                prefs.goalStamp = stamp
                // The stamp is written even when shouldSpeak is false. A silent payment that
                // reaches the goal therefore uses up the day's flag, and the goal is not announced
                // later that day.
                goalHit = shouldSpeak
            }
        }

        // Parse the running balance (cheap, local).
        val balance = Balance.parse(text)
        // No stored payment from this person yet.
        val newPerson = shouldSpeak && prefs.sayNewSender && incoming &&
            !p.person.isNullOrBlank() && dao.countPerson(p.person) == 0
        // Computed only when speaking, so a silent payment never gets the big-amount tag.
        val big = shouldSpeak && AnnounceRules.isBig(p.amount, prefs.bigAmount)

        // Apply the say-what toggles, then compose the spoken line (optionally
        // appending a big-amount / festival tag).
        val view = p.copy(
            source = if (prefs.saySource) p.source else null,
            person = if (prefs.sayPerson) p.person else null,
        )
        // When not speaking, the extras are empty but a line is still composed, so the stored row
        // always carries spoken text.
        val tags = if (!shouldSpeak) Extras(null)
        else Extras(
            tag = sequenceOf(if (big) AnnounceRules.bigTag(prefs.lang) else null,
                Festivals.tagForToday(app, prefs))
                .filterNotNull().joinToString(". ").ifBlank { null },
            vip = Names.matchesAny(p.person, prefs.vipNames),
            newSender = newPerson,
            time = if (prefs.sayTime) Announcer.nowHm() else null,
            balance = if (prefs.sayBalance) balance else null,
            dayTotal = if (prefs.sayDayTotal && incoming) afterTotal else null,
            dayCount = if (prefs.sayDayCount && incoming) afterCount else null,
            goalReached = goalHit,
        )
        val spoken = Announcer.compose(view, prefs.speechOptions(), tags)

        if (shouldSpeak) {
            // A 10 s timed lock, left to expire rather than released in finally, so the phrase
            // isn't cut off.
            wl.acquire(10_000); wakeHeld = true
            engine.speak(spoken, big = big)
        }
        // With storeRaw off, an empty string is stored instead of the masked text.
        val stored = if (prefs.storeRaw) PaymentParser.maskForStorage(p.raw) else ""
        dao.insert(PaymentEntity(
            time = System.currentTimeMillis(),
            amount = p.amount,
            direction = p.direction.name,
            source = p.source,
            person = p.person,
            spoken = spoken,
            rawText = stored,
            pkg = pkg,
            wasSpoken = shouldSpeak || pooled,
            balance = balance,
        ))
        DebugLog.stored()
        if (shouldSpeak) DebugLog.announced()
        // A failing widget refresh is ignored, so it can't undo a payment that has already been
        // stored.
        runCatching { LastPaymentWidget.refresh(app) }
        NotifUpdater.update(app)
        } finally {
            // When nothing was announced, drop any lock still held; a lock
            // taken for speaking is left to its timeout so the phrase
            // isn't cut short.
            if (!wakeHeld) runCatching { if (wl.isHeld) wl.release() }
        }
    }

    /** Build a sample announcement for the Preview button. */
    fun previewText(): String {
        // Fixed sample figures that follow the same say toggles as handle, so the preview changes
        // as the settings change.
        val t = Extras(
            vip = false,
            time = if (prefs.sayTime) Announcer.nowHm() else null,
            balance = if (prefs.sayBalance) 12_500.0 else null,
            dayTotal = if (prefs.sayDayTotal) 14_500.0 else null,
            dayCount = if (prefs.sayDayCount) 6 else null,
        )
        // Goes through the same compose call as a real payment, with the source and person shown
        // only when those toggles are on.
        return Announcer.compose(
            Payment(2000.0, Direction.IN,
                if (prefs.saySource) "eSewa" else null,
                if (prefs.sayPerson) "Ram Sharma" else null, "test"),
            prefs.speechOptions(), t,
        )
    }

    /**
     * Returns whatever the engine's speak call reports.
     */
    fun testSpeak(): Boolean = engine.speak(previewText())

    /** Re-speak the most recent payment. */
    fun repeatLast() {
        scope.launch {
            // Re-speaks the stored spoken text of the first row that search returns with a limit
            // of 1, without composing it again. Changed toggles don't alter the repeat, and when
            // there are no rows nothing is said.
            db.payments().search("", "", 0L, 1).firstOrNull()?.let { engine.speak(it.spoken) }
        }
    }
}
