/*
 * Builds the home screen's list of setup warnings and the gradient "today" hero card that
 * summarises payments. problems() turns SpeakerCore prefs, StatusChecks results and a
 * SpeakerStatus snapshot into user-facing sentences. TodayHero keeps its figures in remembered
 * state, and a LaunchedEffect refills that state from the payments DAO whenever refreshKey or the
 * selected period changes, so the layout always draws the latest loaded values. The hide-amounts
 * flag is held locally and written back to core.prefs, and every money text passes it to
 * Fmt.money. HeroFact and HeroGoal are small display pieces, and monthStart supplies the
 * local-time start of the current month for the queries.
 */
package com.caltevio.speaker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.PaymentRow
import com.caltevio.speaker.core.Analytics
import com.caltevio.speaker.core.AnnounceRules
import com.caltevio.speaker.core.DayTotal
import com.caltevio.speaker.core.Fmt
import com.caltevio.speaker.core.Goal
import com.caltevio.speaker.core.Live
import com.caltevio.speaker.core.Period
import com.caltevio.speaker.core.SpeakerStatus
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.core.Tx
import com.caltevio.speaker.data.Export
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.data.SumRow
import com.caltevio.speaker.rememberResumeTick
import com.caltevio.speaker.service.Muter
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.setup.SetupWizardActivity
import com.caltevio.speaker.setup.StatusChecks
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Returns an empty list when nothing is wrong. Related checks are chained so that one root cause
 * yields one message, and the list order follows the order of the checks below.
 */
fun problems(ctx: Context, st: SpeakerStatus): List<String> = buildList {
    val core = SpeakerCore.get(ctx)
    if (!core.prefs.enabled) {
        add("Announcements are switched off. Turn on \"Announce payments\" in Settings.")
    }
    if (!StatusChecks.notificationAccess(ctx)) {
        add("Notification access is off, so payments can't be read.")
    } else if (!st.listenerConnected) {
        add("Android hasn't connected the listener yet. Toggle notification access off and on.")
    }
    if (!st.ttsReady) {
        // A recorded engine error is shown as it stands; the generic sentence is used only when
        // lastError is null. The missing-voice note is checked only once the engine is ready.
        add(st.lastError ?: "The speech engine isn't ready.")
    } else if (st.nepaliVoiceMissing) {
        add("Nepali voice is missing, so another language is used.")
    }
    if (!StatusChecks.batteryUnrestricted(ctx)) {
        add("Battery optimization may stop speech when the screen is off.")
    }
    if (core.engine.tooQuiet()) {
        add("Speaker volume is low (under 40%). Raise volume to hear payments.")
    }
}

/**
 * Uses the device's local hour. Hours 21–23 and 0–4 all fall to "Good night", so 4:59 is night and
 * 5:00 is morning.
 */
private fun greeting(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 5..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    in 17..20 -> "Good evening"
    else -> "Good night"
}

@Composable
private fun TodayHero(core: SpeakerCore, refreshKey: Any?) {
    // Read from prefs once, when this composable first enters the composition. After that, the
    // toggles below keep the local value and the pref in step.
    var hide by remember { mutableStateOf(core.prefs.hideAmounts) }
    // These zero placeholders are what the card draws until the first LaunchedEffect pass has
    // finished loading.
    var inT by remember { mutableStateOf(SumRow(0, 0.0)) }
    var outT by remember { mutableStateOf(SumRow(0, 0.0)) }
    var ydayTotal by remember { mutableStateOf(0.0) }
    var monthTotal by remember { mutableStateOf(0.0) }
    var todayRows by remember { mutableStateOf<List<PaymentEntity>>(emptyList()) }
    // Count of received payments since the start of today that were not spoken, taken from
    // dao.sumUnspoken("IN", todayStart).cnt.
    var missed by remember { mutableStateOf(0) }
    var weekDays by remember { mutableStateOf<List<DayTotal>>(emptyList()) }
    // 0 = today, 1 = last 7 days, 2 = this month
    var period by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    // Re-runs on a new refreshKey or a period tap. Every query is repeated, including the ones
    // that don't depend on period, so all state stays consistent with a single pass.
    LaunchedEffect(refreshKey, period) {
        val todayStart = Analytics.startOfDay(System.currentTimeMillis())
        val dao = core.db.payments()
        // Today's raw rows feed the share text, the fact row, the top sender and the enabled state
        // of the share button.
        todayRows = dao.search("", "", todayStart, 500)
        // The window starts six days plus one extra hour before todayStart, so a day
        // lengthened by a clock change still falls inside it. Analytics.daily then buckets the
        // rows into 7 days ending now, and the chart treats the last bucket as today.
        weekDays = Analytics.daily(
            dao.search("", "", todayStart - 6L * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS, 5000)
                .map { Tx(it.time, it.amount, it.direction == "IN", it.source, it.person, it.category) },
            7, System.currentTimeMillis(),
        )
        missed = dao.sumUnspoken("IN", todayStart).cnt
        // Chooses the start of the summed window: 1 gives today plus the six days before it, 2
        // gives the first of the month, and anything else gives today only.
        val from = when (period) {
            1 -> todayStart - 6L * DateUtils.DAY_IN_MILLIS
            2 -> monthStart()
            else -> todayStart
        }
        inT = dao.sum("IN", from)
        outT = dao.sum("OUT", from)
        // Yesterday's received total, summed from one day before todayStart up to todayStart.
        // It exists only for the day-over-day percentage.
        ydayTotal = dao.sumRange("IN", todayStart - DateUtils.DAY_IN_MILLIS, todayStart).total
        // This month's received total does not depend on period. It always feeds the month goal
        // line.
        monthTotal = dao.sum("IN", monthStart()).total
    }
    val goal = core.prefs.dailyGoal
    val monthGoal = core.prefs.monthlyGoal
    // inT follows the selected period but ydayTotal is always a single day, which is why the trend
    // pill below is gated on period == 0.
    val dayPct = Goal.percentChange(inT.total, ydayTotal)
    val glass = Color.White
    val glassSoft = Color.White.copy(alpha = 0.72f)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.extraLarge)
            .background(
                brandBrush()
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title is looked up by period, so period must stay within 0..2 and in the
                // same order as the selector labels.
                Text(
                    text = "RECEIVED " + listOf("TODAY", "LAST 7 DAYS", "THIS MONTH")[period],
                    color = glassSoft,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                // Day-over-day trend, shown only on the Today view.
                if (!hide && dayPct != null && period == 0) {
                    // A negative percentage already carries its own minus sign, so only zero and
                    // positive values get a prefix. For example, 12 becomes "+12%" and -8 stays
                    // "-8%".
                    val s = if (dayPct >= 0) "+" else ""
                    StatusPill("$s$dayPct% vs yesterday", glass.copy(alpha = 0.18f), glass)
                    Spacer(Modifier.width(4.dp))
                }
                // The share text is always built from today's rows, whatever period is selected,
                // and it respects hide through Fmt.money. The button is disabled on days with no
                // rows.
                IconButton(
                    onClick = {
                        val amt = todayRows.filter { it.direction == "IN" }
                            .sumOf { it.amount }
                        val text = "Today received: " + Fmt.money(amt, hide) +
                            " (${todayRows.count { it.direction == "IN" }} payments)" +
                            " | sent: " + Fmt.money(todayRows.filter { it.direction == "OUT" }
                            .sumOf { it.amount }, hide)
                        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text)
                        }, "Share today's summary"))
                    },
                    enabled = todayRows.isNotEmpty(),
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = "Share summary",
                        tint = glassSoft, modifier = Modifier.size(18.dp))
                }
                // Writing to both the local state and prefs keeps the card in step and keeps the
                // choice for the next time the screen is composed.
                IconButton(
                    onClick = {
                        // Toggle amount visibility without going through Settings.
                        hide = !hide
                        core.prefs.hideAmounts = hide
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        if (hide) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (hide) "Show amounts" else "Hide amounts",
                        tint = glassSoft, modifier = Modifier.size(18.dp),
                    )
                }
            }
            // Period selector
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each label's index is the period code, so "Today", "7 days" and "Month" must
                // stay aligned with the 0/1/2 mapping above.
                listOf("Today", "7 days", "Month").forEachIndexed { i, label ->
                    val sel = period == i
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (sel) Color.Black.copy(alpha = 0.8f) else glass,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) glass.copy(0.92f) else glass.copy(0.16f))
                            .clickable { period = i }
                            .padding(horizontal = 12.dp, vertical = 5.dp),
                    )
                }
            }
            // The headline figure is the received total for the selected period, not necessarily
            // for today alone.
            Text(
                Fmt.money(inT.total, hide),
                style = MaterialTheme.typography.displaySmall,
                color = glass,
                maxLines = 1,
                modifier = Modifier.padding(top = 2.dp).clickable {
                    // Tapping the hero amount toggles hide-amounts (same
                    // affordance as the eye icon, just bigger target).
                    hide = !hide
                    core.prefs.hideAmounts = hide
                },
            )
            // Only a count of exactly 1 drops the "s", so 0 reads "0 payments received".
            Text(
                "${inT.cnt} payment${if (inT.cnt == 1) "" else "s"} received",
                color = glassSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            // Sent-side summary
            Row(
                Modifier.fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(glass.copy(alpha = 0.12f))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Sent · ${outT.cnt}", color = glassSoft,
                        style = MaterialTheme.typography.labelMedium)
                    Text(Fmt.money(outT.total, hide), color = glass, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium)
                }
                Column(Modifier.weight(1f)) {
                    Text("Net", color = glassSoft,
                        style = MaterialTheme.typography.labelMedium)
                    // When hidden, the masked form of zero is shown, so not even the sign of the
                    // net leaks. Otherwise the net is received minus sent and can be negative.
                    val netText = if (hide) Fmt.money(0.0, true) else Fmt.money(inT.total - outT.total)
                    Text(netText, color = glass, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
            // The facts describe today's rows only, whatever period is selected, and the row is
            // omitted when amounts are hidden or nothing has happened today.
            if (!hide && todayRows.isNotEmpty()) {
                val todayTx = todayRows.map { Tx(it.time, it.amount, it.direction == "IN", it.source, it.person, it.category) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Falls back to "none" when Analytics.largest returns null.
                    HeroFact(
                        "Largest",
                        Analytics.largest(todayTx, true)?.let { Fmt.money(it.amount) } ?: "none",
                        Modifier.weight(1f),
                    )
                    HeroFact(
                        "Average",
                        Fmt.money(Analytics.averageReceived(todayTx)),
                        Modifier.weight(1f),
                    )
                    HeroFact(
                        "Busiest",
                        Analytics.busiestHour(todayTx)?.let { "%02d:00".format(Locale.US, it) } ?: "none",
                        Modifier.weight(1f),
                    )
                }
            }
            // Top sender today, one-liner.
            val topToday = Analytics.topSenders(
                todayRows.map { Tx(it.time, it.amount, it.direction == "IN", it.source, it.person, it.category) },
                1,
            ).firstOrNull()
            // topSenders is asked for at most one entry, and firstOrNull yields null on an empty
            // day, which hides the line.
            if (topToday != null && !hide) {
                Text(
                    "Top sender today: ${topToday.person} · ${Fmt.money(topToday.total)}",
                    color = glassSoft, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // 7-day mini chart — each bar is the RECEIVED total for that day.
            // The rightmost bar is today; empty days fall to a faint stub.
            val chart = weekDays
            // The chart is shown only if at least one day received money, so an all-zero week
            // never gets a row of bare stubs.
            if (chart.any { it.received > 0 } && !hide) {
                // The tallest day fills the full height. For example, with a maximum of 200 a day
                // of 50 gets 0.25. The 1.0 floor keeps the divisor positive.
                val max = chart.maxOf { it.received }.coerceAtLeast(1.0)
                Row(
                    Modifier.fillMaxWidth().height(44.dp).padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    chart.forEachIndexed { i, d ->
                        val frac = (d.received / max).toFloat().coerceAtLeast(0.06f)
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(frac)
                                .background(
                                    glass.copy(alpha = if (i == chart.lastIndex) 0.95f else 0.38f),
                                    RoundedCornerShape(4.dp),
                                ),
                        )
                    }
                }
                Text(
                    "Last 7 days", color = glassSoft,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Streak: consecutive recent days (ending today, or yesterday so
            // far) that each had at least one payment. 2+ days earns a line.
            val streakDays = chart.takeIf { it.lastOrNull()?.received != 0.0 } ?: chart.dropLast(1)
            // If today has received nothing yet, the last day is dropped so the streak is counted
            // back from yesterday. For example, received [0, 30, 0, 40, 25, 0] drops the trailing
            // 0 and counts 25 and 40, which gives 2. An empty chart gives 0.
            val streakLen = streakDays.reversed().takeWhile { it.received > 0 }.size
            if (streakLen >= 2 && !hide) {
                StatusPill(
                    "🔥 $streakLen-day payment streak", glass.copy(alpha = 0.18f), glass,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Shown even while amounts are hidden, because it reveals only a count.
            if (missed > 0) {
                StatusPill(
                    "$missed received payment${if (missed == 1) "" else "s"} not spoken today",
                    glass.copy(alpha = 0.18f), glass,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            // A goal of 0 or less hides the bar. Progress and the reached check both use today's
            // received total (the chart's last day), whichever period is selected.
            val todayIn = chart.lastOrNull()?.received ?: 0.0
            if (goal > 0) {
                HeroGoal(
                    if (Goal.reached(todayIn, goal)) "Daily goal reached"
                    else "Daily goal ${Fmt.money(goal.toDouble(), hide)}",
                    Goal.progress(todayIn, goal),
                )
            }
            // Uses monthTotal, so this bar is the same whichever period is selected.
            if (monthGoal > 0) {
                HeroGoal(
                    "Month ${Fmt.money(monthTotal, hide)} of ${Fmt.money(monthGoal.toDouble(), hide)}",
                    Goal.progress(monthTotal, monthGoal),
                )
            }
        }
    }
}

/**
 * Local-time midnight on day 1 of the current month. Every field below the day is cleared, so the
 * value is the same no matter when in the month it is called.
 */
private fun monthStart(): Long =
    Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/*
 * Supports a home screen's hero card with small helpers around state that the caller owns. The get
 * and set pairs only read or write the value of MutableState holders passed in, so a write
 * recomposes whatever reads that holder. The action helpers share today's payments as plain text,
 * or flip the hide-amounts flag and save it through core.prefs. The hide flag drives both the
 * visibility icon and whether the shared report masks amounts. The remaining composables draw the
 * icons, a labelled fact and a goal progress bar.
 */
// Accessors for the state held by TodayHero.
private fun getHide(hide: MutableState<Boolean>): Boolean {
    return hide.value
}

private fun setHide(hide: MutableState<Boolean>, value: Boolean) {
    hide.value = value
}

/**
 * A null SumRow passes straight through both getter and setter, so readers must handle the empty
 * case themselves.
 */
private fun getInSum(inSum: MutableState<SumRow?>): SumRow? {
    return inSum.value
}

private fun setInSum(inSum: MutableState<SumRow?>, row: SumRow?) {
    inSum.value = row
}

private fun setOutSum(outSum: MutableState<SumRow?>, row: SumRow?) {
    outSum.value = row
}

private fun getOutSum(outSum: MutableState<SumRow?>): SumRow? {
    return outSum.value
}

private fun getYesterday(yesterday: MutableState<Double>): Double {
    return yesterday.value
}

private fun setYesterday(yesterday: MutableState<Double>, value: Double) {
    yesterday.value = value
}

private fun getMonth(month: MutableState<Double>): Double {
    return month.value
}

private fun setMonth(month: MutableState<Double>, value: Double) {
    month.value = value
}

private fun getToday(today: MutableState<List<PaymentEntity>>): List<PaymentEntity> {
    return today.value
}

private fun setToday(today: MutableState<List<PaymentEntity>>, list: List<PaymentEntity>) {
    today.value = list
}

private fun getMissed(missed: MutableState<Int>): Int {
    return missed.value
}

private fun setMissed(missed: MutableState<Int>, value: Int) {
    missed.value = value
}

private fun getWeek(week: MutableState<List<DayTotal>?>): List<DayTotal>? {
    return week.value
}

private fun setWeek(week: MutableState<List<DayTotal>?>, list: List<DayTotal>?) {
    week.value = list
}

private fun getPeriod(period: MutableState<Int>): Int {
    return period.value
}

private fun setPeriod(period: MutableState<Int>, value: Int) {
    period.value = value
}

/**
 * The report is built from the list and hide flag as they are when this is called, so the shared
 * text matches what the card showed at that moment. The SEND intent is wrapped in a chooser so the
 * user always picks the target app.
 */
private fun shareTodaySummary(ctx: Context, today: MutableState<List<PaymentEntity>>, hide: MutableState<Boolean>) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(
            Intent.EXTRA_TEXT,
            Export.report(
                "Today's payments",
                getToday(today),
                getHide(hide)
            )
        )
    ctx.startActivity(Intent.createChooser(send, "Share today's summary"))
}

@Composable private fun ShareIcon(soft: Color) {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share today's summary",
        tint = soft
    )
}

/**
 * The flag is flipped first and then read back for saving, so prefs always receives the new value:
 * false becomes true and true is stored. Reversing the two steps would save the old value.
 */
private fun toggleHideFromHeader(core: SpeakerCore, hide: MutableState<Boolean>) {
    setHide(hide, getHide(hide).not())
    core.prefs.hideAmounts = getHide(hide)
}

/**
 * The icon shows the current state, VisibilityOff while amounts are hidden. The description names
 * the action a tap would take.
 */
@Composable private fun VisibilityIcon(soft: Color, hide: MutableState<Boolean>) {
    Icon(
        imageVector = if (getHide(hide)) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (getHide(hide)) "Show amounts" else "Hide amounts",
        tint = soft
    )
}

/**
 * The index is stored without a range check, so the caller must keep it within its own list of
 * periods.
 */
private fun selectPeriod(i: Int, period: MutableState<Int>) {
    setPeriod(period, i)
}

/**
 * Same flip-then-save order as the header toggle, so both entry points leave the state and the
 * saved preference in agreement.
 */
private fun toggleHideFromBody(core: SpeakerCore, hide: MutableState<Boolean>) {
    setHide(hide, getHide(hide).not())
    core.prefs.hideAmounts = getHide(hide)
}

/**
 * The caller's modifier goes straight to the Column, so the caller decides width or weight inside
 * a row. maxLines of 1 keeps a long value from growing the card's height.
 */
@Composable
private fun HeroFact(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = value,
            color = Color.White,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * This emits a Text and a bar directly into the caller's layout, with no wrapping container of its
 * own.
 */
@Composable
private fun HeroGoal(label: String, progress: Float) {
    Text(
        text = label,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = Color.White.copy(alpha = 0.85f),
        style = MaterialTheme.typography.labelMedium
    )
    // A gapSize of 0 and an empty stop indicator draw one continuous bar with no end dot.
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
        color = Color.White,
        trackColor = Color.White.copy(alpha = 0.22f),
        gapSize = 0.dp,
        drawStopIndicator = { }
    )
}

/*
 * Draws one tappable tile with an icon above a label, taking its colours from the Material colour
 * scheme; the emphasized flag swaps both background and content colour, and the enabled flag both
 * blocks taps and dims the content.
 */
// ActionTile is a tappable tile that stacks an icon above a label and
// changes its colours when it is emphasized or disabled.
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Background and content colour are chosen as matched pairs, primary with onPrimary and
    // surfaceContainerLow with onSurface, so the label keeps its contrast either way.
    val bg = if (emphasized) cs.primary else cs.surfaceContainerLow
    val contentColor = if (emphasized) cs.onPrimary else cs.onSurface
    // Clip comes before background so the fill takes the large shape, and clickable comes before
    // padding so the padded area also takes taps.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When disabled, icon and label keep their colour at 0.38 alpha, but the background stays
        // undimmed.
        val iconTint = if (enabled) contentColor else contentColor.copy(alpha = 0.38f)
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = iconTint)
        // With maxLines = 1, a long label is cut off rather than making the tile taller.
        Text(
            label,
            color = if (enabled) contentColor else contentColor.copy(alpha = 0.38f),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/*
 * Builds the home screen by collecting the status, enabled and mute flows, the last three payments
 * and the preferences, then handing them all to homeScreenItems inside a lazy column. The small
 * pieces of UI state (tested, testError, menu, lang) live here and are passed down so the list
 * items can read and change them. buzz plays a long-press haptic only when the haptics
 * preference is on.
 */
@Composable
fun HomeScreen(core: SpeakerCore) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // tick changes on resume so the problem list and language are re-read
    val tick = rememberResumeTick()
    val st = StatusHub.status.collectAsState()
    val enabled = Live.enabled.collectAsState()
    val mutedUntil = Live.mutedUntil.collectAsState()
    // Keyed on core so the payments flow is created once per core instead of on every
    // recomposition; the list stays empty until the first emission.
    val last3 = remember(core) { core.db.payments().last3() }
        .collectAsState(initial = emptyList())
    // Recomputed only when the status, the resume tick or the enabled flag changes, so a resume
    // re-checks problems even if the status is unchanged.
    val issues = remember(st.value, tick, enabled.value) { problems(ctx, st.value) }
    val tested = remember { mutableStateOf(false) }
    val testError = remember { mutableStateOf<String?>(null) }
    // refreshed on resume
    val lang = remember(tick) { mutableStateOf(core.prefs.lang) }
    // whether the menu is open
    val menu = remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    // Evaluated only when this recomposes, so an unset mute of 0 always reads as not muted.
    val muted = mutedUntil.value > now
    val cs = MaterialTheme.colorScheme

    // the "tested" confirmation resets itself after a short delay
    LaunchedEffect(tested.value) {
        // Resetting to false re-keys the effect, and that second run does nothing.
        if (tested.value) { delay(1800); tested.value = false }
    }

    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Runs on the column's LazyListScope, so homeScreenItems can add items to it.
        homeScreenItems(core, cs, muted, issues, enabled, last3, ctx, st, haptic, tested, testError, menu, mutedUntil, scope, lang)
    }
}

fun buzz(core: SpeakerCore, haptic: HapticFeedback) {
    // respects the user's haptics setting
    if (core.prefs.haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
}

/*
 * Builds the home screen as a fixed sequence of lazy-list items: a header with a status pill,
 * today's summary, a status card, speaker controls, quick actions, language, and recent payments.
 * Shared state arrives as State and MutableState holders, so each item reads current values and
 * the controls can write back test and menu flags.
 */
private fun LazyListScope.homeScreenItems(
    core: SpeakerCore, cs: ColorScheme, muted: Boolean, issues: List<String>,
    enabled: State<Boolean>, last3: State<List<PaymentEntity>>, ctx: Context,
    st: State<SpeakerStatus>, haptic: HapticFeedback, tested: MutableState<Boolean>,
    testError: MutableState<String?>, menu: MutableState<Boolean>,
    mutedUntil: State<Long>, scope: CoroutineScope, lang: MutableState<String>
) {
    item {
        ScreenHeader("Robin's Speaker", "${greeting()} · World Edition 3.3.0") {
            // The branches are checked in order, so being off outranks being muted, and muted
            // outranks issues. For example, disabled and muted together show "Off".
            when { !enabled.value -> StatusPill("Off", cs.surfaceContainerHigh, cs.onSurfaceVariant)
                muted -> StatusPill("Muted", cs.tertiaryContainer, cs.onTertiaryContainer)
                issues.isNotEmpty() -> StatusPill("Needs attention", cs.errorContainer, cs.onErrorContainer)
                else -> StatusPill("● Live", cs.primaryContainer, cs.onPrimaryContainer) }
        }
    }
    item {
        // Passes the id of the first entry in last3, or null when that list is empty.
        TodayHero(core, last3.value.firstOrNull()?.id)
    }
    item {
        val ok = issues.isEmpty()
        SoftCard(
            // Status changes are announced politely to accessibility services.
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
            containerColor = if (ok) cs.surfaceContainerLow else cs.errorContainer) {
            StatusContent(ok, cs, ctx, issues, core)
        }
    }
    item { ActionRow(muted, st, enabled, mutedUntil, cs, last3, core, haptic, menu, ctx, tested, testError) }
    // The goal prompt appears only while dailyGoal is zero or negative.
    if (core.prefs.dailyGoal <= 0) item { softCardItem(cs) }
    item { SummaryRow(scope, core, haptic) }
    item { LanguageItem(core, lang, haptic) }
    recentSectionTitleItem()
    // An empty list shows the empty-state item in place of both the recent list and its footer.
    // The end item is added in either case.
    if (last3.value.isEmpty()) {
        item { TestItem(st, core, haptic, testError) }
    } else {
        item { paymentsCard(last3, cs, core) }
        item { lastSpokenCard(cs, ctx, last3) }
    }
    listEndItem()
}

/** The title above the recent payments, as an item of its own. */
private fun LazyListScope.recentSectionTitleItem() {
    item { SectionLabel("Recent payments") }
}

/** Closes the list with a little empty space below the last card. */
private fun LazyListScope.listEndItem() {
    item { Spacer(Modifier.height(24.dp)) }
}

/*
 * Renders the home screen's status card body from a precomputed ok flag and issue list, reading
 * the last-notification timestamp from SpeakerCore preferences on each composition. When not ok,
 * the card switches to error colours and offers a button that opens SetupWizardActivity.
 */
// The status card's content: an icon badge, a title and detail text, the last notification time, and
// a setup button when something is wrong.
@Composable
internal fun ColumnScope.StatusContent(
        ok: Boolean,
        cs: ColorScheme,
        ctx: Context,
        issues: List<String>,
        core: SpeakerCore,
) {
        Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
                // The badge swaps both background and foreground as a pair, primaryContainer with
                // onPrimaryContainer or error with onError, so the icon keeps contrast in either
                // state.
                IconBadge(
                        if (ok) Icons.Filled.Check else Icons.Filled.Warning,
                        40.dp,
                        if (ok) cs.primaryContainer else cs.error,
                        if (ok) cs.onPrimaryContainer else cs.onError,
                )
                // weight(1f) gives the text column all width left over after the badge and the
                // optional button, so long issue text wraps instead of pushing the button off the
                // row.
                Column(Modifier.weight(1f)) {
                        // The count comes straight from issues.size, so two issues read "2
                        // thing(s) can stop speech".
                        Text(
                                if (ok) "Listening for payments" else "${issues.size} thing(s) can stop speech",
                                style = MaterialTheme.typography.titleSmall,
                        )
                        // The first issue is shown whenever the list is non-empty, even if ok is
                        // true; only an empty list falls back to the screen-off line.
                        Text(
                                issues.firstOrNull() ?: "Speech works with the screen off.",
                                color = if (ok) cs.onSurfaceVariant else cs.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall,
                        )
                        // The relative time span is computed against the current time during
                        // composition, so it only updates when this composable recomposes.
                        val lastNotifAt = core.prefs.lastNotifAt
                        // Only shown once a notification has been seen.
                        if (lastNotifAt > 0L) {
                                Text(
                                        "Last notification " + DateUtils.getRelativeTimeSpanString(lastNotifAt),
                                        color = if (ok) cs.onSurfaceVariant else cs.onErrorContainer,
                                        style = MaterialTheme.typography.labelSmall,
                                )
                        }
                }
                // The button appears only in the failing state.
                if (!ok) {
                        FilledTonalButton(
                                onClick = { ctx.startActivity(Intent(ctx, SetupWizardActivity::class.java)) },
                        ) { SetupButtonLabel() }
                }
        }
}

@Composable
private fun SetupButtonLabel() {
    Text("Fix")
}

/*
 * Renders one lazy-list item: a row of four equal-width action tiles, an animated confirmation
 * after a test, and status and error lines below. Every tap is handed to a helper that receives
 * the shared SpeakerCore and HapticFeedback plus the caller-owned MutableStates. Those helpers
 * write tested, testError and menu, and this function only reads them to decide what to show. The
 * State values are read during composition, so the row recomposes whenever the caller updates
 * them.
 */
@Composable
private fun LazyItemScope.ActionRow(
  muted: Boolean,
  st: State<SpeakerStatus>,
  enabled: State<Boolean>,
  mutedUntil: State<Long>,
  cs: ColorScheme,
  last3: State<List<PaymentEntity>>,
  core: SpeakerCore,
  haptic: HapticFeedback,
  menu: MutableState<Boolean>,
  ctx: Context,
  tested: MutableState<Boolean>,
  testError: MutableState<String?>
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top
  ) {
    // This tile is emphasized, and runTest receives st, tested and testError so it can set the
    // flags that drive the animated content and the error line further down.
    ActionTile(
      Icons.Default.PlayArrow,
      "Test",
      Modifier.weight(1f),
      emphasized = true
    ) {
      runTest(core, st, tested, testError, haptic)
    }
    // Repeat stays disabled while last3 is empty, so repeatLast is only reachable when at least
    // one recent clip exists.
    ActionTile(
      Icons.Default.Replay,
      "Repeat",
      Modifier.weight(1f),
      enabled = last3.value.isNotEmpty()
    ) {
      repeatLast(core, last3, haptic)
    }
    ActionTile(Icons.Default.Stop, "Stop", Modifier.weight(1f)) {
      stopPlayback(core, haptic)
    }

    // The Box anchors the DropdownMenu to the fourth slot; the menu is declared whichever tile is
    // shown, but only the Mute tile opens it.
    Box(
      Modifier.weight(1f),
      contentAlignment = Alignment.TopStart
    ) {
      // Being muted or having announcements disabled both show Unmute; Mute appears only when
      // neither holds, and it opens the menu instead of muting directly.
      if (muted || !enabled.value) {
        ActionTile(Icons.Default.VolumeUp, "Unmute", Modifier.fillMaxWidth()) {
          unmute(ctx, core, haptic)
        }
      } else {
        ActionTile(
          Icons.Default.VolumeOff,
          "Mute",
          Modifier.fillMaxWidth()
        ) {
          openMenu(menu)
        }
      }
      DropdownMenu(
        expanded = menu.value,
        onDismissRequest = { closeMenu(menu) }
      ) {
        dropdownContent(ctx, core, haptic, menu)
      }
    }
  }

  // A spring with damping ratio 0.5 growing from scale zero overshoots and bounces as the tested
  // content appears; exit only fades.
  AnimatedVisibility(
    visible = tested.value,
    enter = scaleIn(
      animationSpec = spring(
        dampingRatio = 0.5f
      ),
      initialScale = 0f
    )
      + fadeIn(),
    exit = fadeOut()
  ) {
    testedContent(cs)
  }

  // The subtitle shows only in the muted or disabled case, the exact condition that shows the
  // Unmute tile.
  if (muted || !enabled.value) {
    // Disabled wins over muted. A mutedUntil of Long.MAX_VALUE marks a mute with no end; any other value
    // is formatted as a clock time, e.g. a mute ending at 15:30 reads "Muted until 3:30 PM" in a
    // 12-hour locale.
    val subtitle = when {
      !enabled.value -> "Announcements are off"
      mutedUntil.value == Long.MAX_VALUE -> "Muted until you unmute"
      else -> "Muted until ${
        DateUtils.formatDateTime(
          ctx,
          mutedUntil.value,
          DateUtils.FORMAT_SHOW_TIME
        )
      }"
    }
    Text(
      subtitle,
      color = cs.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(top = 8.dp)
    )
  }

  // Copying to a local lets the null check smart-cast the message to String for Text.
  val testErrorMessage = testError.value
  if (testErrorMessage != null) {
    Text(
      testErrorMessage,
      color = cs.error,
      style = MaterialTheme.typography.bodySmall,
      modifier = Modifier.padding(top = 8.dp)
    )
  }
}

/*
 * Home-screen click handlers and small composables for the speaker app. Each button handler does
 * its action through SpeakerCore, its engine or Muter, then calls buzz for haptic feedback. Dialog
 * and menu visibility, the test flag and the test error live in Compose state objects that the
 * caller owns and passes in. The helpers only read and write that state.
 */
// Accessors for the state the home screen passes down to the click handlers.
private fun status(st: State<SpeakerStatus>): SpeakerStatus {
    return st.value
}

private fun setTested(tested: MutableState<Boolean>, value: Boolean) {
    tested.value = value
}

private fun setTestError(testError: MutableState<String?>, value: String?) {
    testError.value = value
}

private fun lastPayments(last3: State<List<PaymentEntity>>): List<PaymentEntity> {
    return last3.value
}

private fun setMenuOpen(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

/**
 * Speaks only when the status reports ttsReady. Success marks the test as done and clears any
 * earlier error. Otherwise it shows the status's lastError, or a fixed message when that is null.
 */
private fun runTest(
    core: SpeakerCore,
    st: State<SpeakerStatus>,
    tested: MutableState<Boolean>,
    testError: MutableState<String?>,
    haptic: HapticFeedback,
) {
    if (status(st).ttsReady) {
        core.testSpeak()
        setTested(tested, true)
        setTestError(testError, null)
        buzz(core, haptic)
    } else {
        setTestError(
            testError,
            status(st).lastError ?: "The speech engine isn't ready yet.",
        )
    }
}

private fun repeatLast(core: SpeakerCore, last3: State<List<PaymentEntity>>, haptic: HapticFeedback) {
    // Callers must pass a non-empty list, since first() throws on an empty one.
    core.engine.speak(lastPayments(last3).first().spoken)
    buzz(core, haptic)
}

private fun stopPlayback(core: SpeakerCore, haptic: HapticFeedback) {
    core.engine.stop()
    buzz(core, haptic)
}

private fun unmute(ctx: Context, core: SpeakerCore, haptic: HapticFeedback) {
    Muter.resume(ctx)
    buzz(core, haptic)
}

private fun openMenu(menu: MutableState<Boolean>) {
    setMenuOpen(menu, true)
}

private fun closeMenu(menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
}

@Composable
private fun ColumnScope.dropdownContent(
    ctx: Context,
    core: SpeakerCore,
    haptic: HapticFeedback,
    menu: MutableState<Boolean>,
) {
    // Durations are in milliseconds; for example, "2 hours" is 2 × 60 × 60,000 = 7,200,000.
    val options = listOf(
        "30 minutes" to 30 * 60_000L,
        "1 hour" to 60 * 60_000L,
        "2 hours" to 2 * 60 * 60_000L,
        "4 hours" to 4 * 60 * 60_000L,
    )

    // Every mute option closes the menu after muting, so the dropdown never stays open.
    fun muteFor(until: Long) {
        Muter.muteUntil(ctx, until)
        setMenuOpen(menu, false)
        buzz(core, haptic)
    }
    options.forEach { (label, ms) ->
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(label) },
            onClick = { muteFor(System.currentTimeMillis() + ms) },
        )
    }
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("Until tomorrow morning") },
        onClick = { muteFor(AnnounceRules.muteUntilMorning(System.currentTimeMillis())) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("Forever (until I turn it off)") },
        onClick = { muteFor(Long.MAX_VALUE) },
    )
}

@Composable
private fun AnimatedVisibilityScope.testedContent(cs: ColorScheme) {
    Text(
        "Speaking…",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelMedium,
        color = cs.primary,
    )
}

@Composable
private fun LazyItemScope.softCardItem(cs: ColorScheme) {
    // Full-width tertiary-container card inside a lazy list item.
    SoftCard(
        modifier = Modifier.fillMaxWidth(),
        color = cs.tertiaryContainer,
    ) {
        TipRow(cs)
    }
}

/*
 * Two private composables build parts of a home screen: a scrollable row of language chips and a
 * card with a test-sound button. Both share the SpeakerCore and a HapticFeedback. The language row
 * saves the chosen code to prefs, updates the caller's MutableState and reloads the engine. The
 * test card reads SpeakerStatus to decide whether to speak or to report an error through
 * testError.
 */
@Composable
private fun LanguageItem(core: SpeakerCore, lang: MutableState<String>, haptic: HapticFeedback) {
    SectionLabel("Language")
    // horizontalScroll lets the four chips run past the screen edge on narrow displays instead of
    // being squeezed.
    Row(
        Modifier
            .padding(top = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each pair maps the stored code to its visible label; "mix" is the code saved for the
        // combined Nepali and English option.
        val langs = listOf("mix" to "Nepali + English", "ne" to "Nepali", "en" to "English", "hi" to "Hindi")
        langs.forEach { (code, label) ->
            val selected = lang.value == code
            // Selection is recomputed from lang.value on each recomposition, so setting it in the
            // click handler moves the highlight. Prefs are written before core.engine.reload() is
            // called.
            FilterChip(
                selected = selected,
                onClick = {
                    core.prefs.lang = code
                    lang.value = code
                    core.engine.reload()
                    buzz(core, haptic)
                },
                label = { Text(label) },
                shape = RoundedCornerShape(50)
            )
        }
    }
}

@Composable
private fun TestItem(st: State<SpeakerStatus>, core: SpeakerCore, haptic: HapticFeedback, testError: MutableState<String?>) {
    SoftCard(Modifier.fillMaxWidth()) {
        EmptyState(
            Icons.Default.Notifications,
            "Waiting for your first payment",
            "When an eSewa, Khalti or bank payment arrives, you'll hear it and see it here."
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                LogoStrip(size = 40.dp)
            FilledTonalButton(onClick = {
                when {
                    // Only a ready engine is asked to speak and buzz. Otherwise lastError, or a
                    // fixed message when it is null, goes into testError for the caller to show.
                    st.value.ttsReady -> {
                        core.testSpeak()
                        buzz(core, haptic)
                    }
                    else -> testError.value = st.value.lastError ?: "The speech engine isn't ready yet."
                }
            }) {
                Text("Make a test sound")
            }
            }
        }
    }
}

/*
 * Two card builders for a lazy list both read one shared State list of payments. Reading its value
 * during composition makes them redraw when the list changes. The payments card draws every entry,
 * and tapping one replays it through the core's speech engine. The last-spoken card shows only the
 * first entry and copies it on tap.
 */
// Card listing the recent payments; tapping a row speaks it again.
@Composable
private fun LazyItemScope.paymentsCard(last3: State<List<PaymentEntity>>, cs: ColorScheme, core: SpeakerCore) {
    SoftCard(Modifier.fillMaxWidth()) {
        // A divider goes before every row except the first, so n rows get n−1 dividers; for
        // example, three payments give two dividers.
        last3.value.forEachIndexed { i, p ->
            if (i > 0)
                // The divider is inset 76dp from the start and uses outlineVariant at half alpha.
                HorizontalDivider(
                    Modifier.padding(start = 76.dp),
                    color = cs.outlineVariant.copy(alpha = 0.5f)
                )
            // The lambda captures this row's p, so a tap speaks that payment's own text rather
            // than the newest one.
            PaymentRow(p) { core.engine.speak(p.spoken) }
        }
    }
}

// Card showing the most recently spoken text; tapping it copies the text to the clipboard.
@Composable
private fun LazyItemScope.lastSpokenCard(cs: ColorScheme, ctx: Context, last3: State<List<PaymentEntity>>) {
    // The list is read when the click happens, so the copied text matches what the card currently
    // shows; "Spoken" is only the clip's label.
    SoftCard(
        Modifier.fillMaxWidth(),
        onClick = {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Spoken", last3.value.first().spoken))
            Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
        },
        color = cs.surfaceContainer
    ) {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A null content description marks the icon as decorative for accessibility.
            Icon(
                Icons.Default.VolumeUp,
                null,
                tint = cs.primary,
                modifier = Modifier.size(20.dp)
            )
            Column {
                Text(
                    "LAST SPOKEN · TAP TO COPY",
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant
                )
                // This card needs a non-empty list, because first() throws NoSuchElementException
                // on an empty one.
                Text(
                    last3.value.first().spoken,
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/*
 * Builds two private pieces of the home screen: a tip row tinted for a tertiary container, and a
 * row of chips that each ask SpeakerCore to speak a summary for one Period. The chip row takes its
 * CoroutineScope, SpeakerCore and HapticFeedback from the caller, so the caller owns the coroutine
 * lifetime.
 */
/**
 * As a ColumnScope extension it can only be placed inside a Column, and the caller passes in the
 * ColorScheme rather than it being read here.
 */
@Composable
private fun ColumnScope.TipRow(cs: ColorScheme) {
    Row(
        Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the star as decorative for accessibility services.
        Icon(Icons.Default.Star, null, tint = cs.onTertiaryContainer)
        Text("Tip: set a daily goal in Settings and the speaker will cheer when you reach it.",
            color = cs.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * As a LazyItemScope extension it is meant to be emitted inside a lazy list item.
 */
@Composable
private fun LazyItemScope.SummaryRow(scope: CoroutineScope, core: SpeakerCore, haptic: HapticFeedback) {
    SectionLabel("Hear a summary")
    // The remembered scroll state keeps all four chips reachable on narrow screens and holds the
    // offset across recompositions. On a click, launch returns at once, so buzz runs without
    // waiting for speakSummary to finish.
    Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // One chip per period: speaks its summary, then gives haptic feedback
        listOf("Today" to Period.DAY, "7 days" to Period.WEEK, "This month" to Period.MTD, "30 days" to Period.MONTH)
            .forEach { (s, p) -> AssistChip(onClick = { scope.launch { speakSummary(core, p) }; buzz(core, haptic) }, label = { Text(s) }, leadingIcon = { Icon(Icons.Default.PlayArrow, null) }, shape = RoundedCornerShape(50)) }
    }
}
