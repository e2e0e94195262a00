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

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Analytics
import com.caltevio.speaker.core.DayTotal
import com.caltevio.speaker.core.Fmt
import com.caltevio.speaker.core.Goal
import com.caltevio.speaker.core.SpeakerStatus
import com.caltevio.speaker.core.Tx
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.data.SumRow
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.setup.StatusChecks
import java.util.Calendar
import java.util.Locale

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
        // The window starts 6 × 86,400,000 ms plus one extra hour before todayStart, so a day
        // lengthened by a clock change still falls inside it. Analytics.daily then buckets the
        // rows into 7 days ending now, and the chart treats the last bucket as today.
        weekDays = Analytics.daily(
            dao.search("", "", todayStart - 6L * 86_400_000L - 3_600_000L, 5000)
                .map { Tx(it.time, it.amount, it.direction == "IN", it.source, it.person, it.category) },
            7, System.currentTimeMillis(),
        )
        missed = dao.sumUnspoken("IN", todayStart).cnt
        // Chooses the start of the summed window: 1 gives today plus the six days before it, 2
        // gives the first of the month, and anything else gives today only.
        val from = when (period) {
            1 -> todayStart - 6L * 86_400_000L
            2 -> monthStart()
            else -> todayStart
        }
        inT = dao.sum("IN", from)
        outT = dao.sum("OUT", from)
        // Yesterday's received total, summed from todayStart minus 86,400,000 ms up to todayStart.
        // It exists only for the day-over-day percentage.
        ydayTotal = dao.sumRange("IN", todayStart - 86_400_000L, todayStart).total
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
                val al = todayRows.map { Tx(it.time, it.amount, it.direction == "IN", it.source, it.person, it.category) }
                Row(
                    Modifier.fillMaxWidth().padding(top = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Falls back to "none" when Analytics.largest returns null.
                    HeroFact(
                        "Largest",
                        Analytics.largest(al, true)?.let { Fmt.money(it.amount) } ?: "none",
                        Modifier.weight(1f),
                    )
                    HeroFact(
                        "Average",
                        Fmt.money(Analytics.averageReceived(al)),
                        Modifier.weight(1f),
                    )
                    HeroFact(
                        "Busiest",
                        Analytics.busiestHour(al)?.let { "%02d:00".format(Locale.US, it) } ?: "none",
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
            // A goal of 0 or less hides the bar. Progress and the reached check both use
            // inT.total, which follows the selected period.
            if (goal > 0) {
                HeroGoal(
                    if (Goal.reached(inT.total, goal)) "Daily goal reached"
                    else "Daily goal ${Fmt.money(goal.toDouble(), hide)}",
                    Goal.progress(inT.total, goal),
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
 * Shows the value above a dimmer label, with the weight passed in from the caller so the three
 * facts share the row equally.
 */
@Composable
private fun HeroFact(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = Color.White, style = MaterialTheme.typography.titleSmall)
        Text(label, color = Color.White.copy(alpha = 0.64f),
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws the bar across the card's full width, with the label underneath. progress is handed over
 * through a lambda as LinearProgressIndicator expects.
 */
@Composable
private fun HeroGoal(label: String, progress: Float) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            trackColor = Color.White.copy(alpha = 0.24f),
        )
        Text(
            label, color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 5.dp),
        )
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
