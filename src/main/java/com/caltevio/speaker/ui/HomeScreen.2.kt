/*
 * Supports a home screen's hero card with small helpers around state that the caller owns. The get
 * and set pairs only read or write the value of MutableState holders passed in, so a write
 * recomposes whatever reads that holder. The action helpers share today's payments as plain text,
 * or flip the hide-amounts flag and save it through core.prefs. The hide flag drives both the
 * visibility icon and whether the shared report masks amounts. The remaining composables draw the
 * icons, a labelled fact and a goal progress bar.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.DayTotal
import com.caltevio.speaker.data.Export
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.data.SumRow
import com.caltevio.speaker.service.SpeakerCore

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
    val send = Intent("android.intent.action.SEND").setType("text/plain")
        .putExtra(
            "android.intent.extra.TEXT",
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
    core.prefs.setHideAmounts(getHide(hide))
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
    core.prefs.setHideAmounts(getHide(hide))
}

/**
 * The caller's modifier goes straight to the Column, so the caller decides width or weight inside
 * a row. maxLines of 1 keeps a long value from growing the card's height.
 */
@Composable
private fun HeroFact(label: String, value: String, modifier: Modifier = Modifier) {
    val modifier2 = modifier
    Column(
        modifier = modifier2,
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
    val progress2 = progress
    Text(
        text = label,
        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = Color.White.copy(alpha = 0.85f),
        style = MaterialTheme.typography.labelMedium
    )
    // A gapSize of 0 and an empty stop indicator draw one continuous bar with no end dot.
    LinearProgressIndicator(
        progress = { progress2 },
        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
        color = Color.White,
        trackColor = Color.White.copy(alpha = 0.22f),
        gapSize = 0.dp,
        drawStopIndicator = { }
    )
}
