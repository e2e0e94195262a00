/*
 * Turns a Payment and SpeechOptions into one spoken string. amountText renders an amount as digits
 * plus currency words, or as words through SpeechComposer. compose builds a core sentence, either
 * from the template for the payment's direction or from SpeechComposer. It places optional extras
 * around that sentence and joins them with periods. Pronunciation overrides are applied last, in
 * both compose and failedText.
 */
package com.caltevio.speaker.core

import java.util.Calendar

/** Builds the spoken text (+ extras) and post-processes with pronunciation overrides. */
object Announcer {

    fun amountText(o: SpeechOptions, amount: Double): String {
        // Without sayPaisa the fraction is dropped before either rendering, so 12.75 is spoken as
        // 12 rupees.
        val base = if (o.sayPaisa) amount else Math.floor(amount)
        if (o.digits) {
            val rupees = base.toLong()
            // Paisa comes from the rounded remainder: 12.75 gives 12 and 75, and zero paisa leaves
            // the paisa part out.
            val paisa = Math.round((base - rupees) * 100).toInt()
            return "$rupees ${Phrases.rupeeWord(o.lang)}" +
                if (paisa > 0) " $paisa ${Phrases.paisaWord(o.lang)}" else ""
        }
        return SpeechComposer.amountWords(o.lang, base)
    }

    /** Compose full utterance. [x] may be empty for defaults. */
    fun compose(p: Payment, o: SpeechOptions, x: Extras = Extras()): String {
        val who = p.person?.let { if (o.firstNameOnly) Names.firstName(it) else it }
        val amt = amountText(o, p.amount)

        // Core sentence uses the custom template for the direction when set.
        val tpl = if (p.direction == Direction.IN) o.tplIn else o.tplOut
        val core = if (tpl.isNotBlank()) {
            val src = p.source?.let { SpokenNames.of(it, o.lang) }.orEmpty()
            // A missing person or source becomes empty, and the whitespace collapse below removes
            // the gaps that this leaves.
            tpl.replace("{amt}", amt)
                .replace("{who}", who.orEmpty())
                .replace("{src}", src)
                .replace(Regex("\\s+"), " ").trim()
                .let { if (o.namePrefix.isNotBlank()) "${o.namePrefix}, $it" else it }
        } else {
            SpeechComposer.compose(p.copy(person = who), o.lang, o.namePrefix, null, amt)
        }

        // The list order is the spoken order. Null entries, including a blank tag or closing, are
        // dropped.
        val parts = listOf(
            x.tag?.takeIf { it.isNotBlank() },
            if (x.vip) o.vipPhrase.ifBlank { Phrases.vip(o.lang) } else null,
            core,
            if (x.newSender) Phrases.newSender(o.lang) else null,
            x.time?.let { Phrases.time(o.lang, it.first, it.second) },
            x.balance?.let { Phrases.balance(o.lang, amountText(o, it)) },
            x.dayTotal?.let { Phrases.dayTotal(o.lang, amountText(o, it)) },
            x.dayCount?.let { Phrases.dayCount(o.lang, it) },
            if (x.goalReached) Phrases.goalReached(o.lang) else null,
            o.closing.takeIf { it.isNotBlank() },
        ).filterNotNull()
        // Overrides run on the joined text, so they also reach the extras and the closing.
        return Pron.apply(parts.joinToString(". "), Pron.parse(o.pron))
    }

    fun failedText(p: Payment, o: SpeechOptions): String =
        Pron.apply(Phrases.failed(o.lang, amountText(o, p.amount)), Pron.parse(o.pron))

    fun nowHm(): Pair<Int, Int> {
        val c = Calendar.getInstance()
        return c.get(Calendar.HOUR_OF_DAY) to c.get(Calendar.MINUTE)
    }
}
