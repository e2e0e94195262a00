/*
 * Speaks everything the app says through Android's TextToSpeech. The engine is built on warmUp, on
 * reload or on the first speak; text that arrives while it is still starting waits in a queue and
 * is handed over once onInit reports success. The voice follows Prefs.lang (a custom language's
 * voice tags first) and Prefs.voiceName, and falls back to the nearest installed voice. Every
 * handover applies the current rate, pitch, speech volume, volume boost, chime, start delay and
 * repeat settings. Engine state, engine, locale, a missing Nepali voice and errors go to StatusHub.
 */
package com.caltevio.speaker.core

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale

/** The app's voice: one TextToSpeech engine, rebuilt by [reload]. */
class SpeechEngine(private val ctx: Context, private val prefs: Prefs) {

    private val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var tts: TextToSpeech? = null
    /** Bumped on every build, so a late onInit from an engine that was replaced is ignored. */
    private var generation = 0
    private var starting = false
    private var ready = false
    /** The Prefs.lang the voice was last chosen for; a change is picked up at the next handover. */
    private var voiceLang: String? = null
    /** Texts, with their big flag, that came while the engine was starting. */
    private val pending = ArrayList<Pair<String, Boolean>>()
    /** Highest [SpeechPriority] level handed over since the engine was last idle. */
    private var queuedLevel = SpeechPriority.LOW.level
    private var utterance = 0

    /** Keeps the boost effect alive (an AudioEffect that is collected stops working). */
    private var enhancer: LoudnessEnhancer? = null

    /** Audio session whose LoudnessEnhancer gives [Prefs.volumeBoost]; null where there is none. */
    private val boostSession: Int? by lazy {
        runCatching {
            val s = audio.generateAudioSessionId()
            enhancer = LoudnessEnhancer(s).apply { setTargetGain(BOOST_GAIN_MB); setEnabled(true) }
            s
        }.getOrNull()
    }

    /** Plays the chime of [Prefs.chime]; null where no tone generator can be made. */
    private val tone: ToneGenerator? by lazy {
        runCatching { ToneGenerator(STREAM, ToneGenerator.MAX_VOLUME) }.getOrNull()
    }

    /** Starts the engine unless it is ready or already starting (a failed one is built again). */
    @Synchronized
    fun warmUp() {
        if (!ready && !starting) start()
    }

    /** Rebuilds the engine, for a change of language or engine. */
    @Synchronized
    fun reload() = start()

    /**
     * Hands [text] to the engine, spoken Prefs.repeatTimes times; [big] marks a big payment, which
     * ranks as [SpeechPriority.PAYMENT]. Returns whether the engine took it. While the engine is
     * starting the text waits for onInit and false is returned.
     */
    @Synchronized
    fun speak(text: String, big: Boolean = false): Boolean {
        val t = tts
        if (ready && t != null) return handOver(t, text, big)
        pending += text to big
        if (!starting) start()
        return false
    }

    /** Silences what is being spoken and drops everything still waiting. */
    @Synchronized
    fun stop() {
        pending.clear()
        tts?.stop()
        queuedLevel = SpeechPriority.LOW.level
    }

    /** True when the stream the app speaks on is set under 40 % of its maximum. */
    fun tooQuiet(): Boolean =
        audio.getStreamVolume(STREAM) * 100 < audio.getStreamMaxVolume(STREAM) * 40

    /** Shuts down the current engine and builds a new one with Prefs.enginePkg (blank = default). */
    private fun start() {
        tts?.let { it.stop(); it.shutdown() }
        val gen = ++generation
        starting = true; ready = false
        StatusHub.update { copy(ttsReady = false) }
        // The listener can run inside the constructor when binding fails at once, before tts is set.
        tts = null
        tts = TextToSpeech(ctx, { status -> onInit(gen, status) }, prefs.enginePkg.ifBlank { null })
    }

    @Synchronized
    private fun onInit(gen: Int, status: Int) {
        if (gen != generation) return
        starting = false
        val t = tts
        if (status != TextToSpeech.SUCCESS || t == null) {
            pending.clear()
            val name = prefs.enginePkg.ifBlank { null }?.let { " ($it)" } ?: ""
            val why = "The speech engine$name couldn't start (error $status). " +
                "Check the phone's text-to-speech settings."
            StatusHub.update { copy(ttsReady = false, lastError = why) }
            return
        }
        ready = true
        chooseVoice(t)
        val engine = prefs.enginePkg.ifBlank { null } ?: t.defaultEngine
        StatusHub.update { copy(ttsReady = true, ttsEngine = engine) }
        val waiting = pending.toList()
        pending.clear()
        waiting.forEach { (text, big) -> handOver(t, text, big) }
    }

    /**
     * Sets the first installed locale of the language's voice list, then Prefs.voiceName when that
     * voice speaks the same language. When the list starts with Nepali and no Nepali voice is
     * installed, the nearest one on the list speaks and StatusHub.nepaliVoiceMissing says so.
     */
    private fun chooseVoice(t: TextToSpeech) {
        val lang = prefs.lang
        val wanted = (Languages.voiceTags(lang) ?: defaultTags(Languages.base(lang)))
            .map { Locale.forLanguageTag(it) }
        var locale = wanted.firstOrNull { t.setLanguage(it) >= TextToSpeech.LANG_AVAILABLE }
        prefs.voiceName.ifBlank { null }?.let { name ->
            t.voices?.find { it.name == name && it.locale.language == locale?.language }
                ?.let { v -> if (t.setVoice(v) == TextToSpeech.SUCCESS) locale = v.locale }
        }
        voiceLang = lang
        val missing = wanted.firstOrNull()?.language == "ne" && locale?.language != "ne"
        StatusHub.update { copy(activeLocale = locale?.toLanguageTag(), nepaliVoiceMissing = missing) }
    }

    /**
     * Voice list of a base language, nearest first: Nepali and the mix fall back to Hindi (same
     * script), Hindi and its relatives to Nepali, and both then to Indian English.
     */
    private fun defaultTags(base: String): List<String> = when (base) {
        "en" -> listOf("en-IN", "en-US")
        "hi", "bho", "mai" -> listOf("hi-IN", "ne-NP", "en-IN")
        else -> listOf("ne-NP", "hi-IN", "en-IN")
    }

    /**
     * Chime, Prefs.startDelayMs of silence, then the text Prefs.repeatTimes times with
     * Prefs.doubleGapMs of silence between. A request ranked above everything still queued cuts
     * that speech short; any other waits its turn. True when every repeat was taken.
     */
    private fun handOver(t: TextToSpeech, text: String, big: Boolean): Boolean {
        if (voiceLang != prefs.lang) chooseVoice(t)
        t.setSpeechRate(prefs.rate)
        t.setPitch(prefs.pitch)
        val level = (if (big) SpeechPriority.PAYMENT else SpeechPriority.LOW).level
        val busy = t.isSpeaking
        var mode = if (busy && level > queuedLevel) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        queuedLevel = if (busy && mode == TextToSpeech.QUEUE_ADD) maxOf(queuedLevel, level) else level
        if (prefs.chime) tone?.startTone(ToneGenerator.TONE_PROP_ACK, CHIME_MS)
        if (prefs.startDelayMs > 0) {
            t.playSilentUtterance(prefs.startDelayMs, mode, null)
            mode = TextToSpeech.QUEUE_ADD
        }
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, STREAM)
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, prefs.speechVolume)
            if (prefs.volumeBoost) {
                boostSession?.let { putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, it) }
            }
        }
        val ok = (1..prefs.repeatTimes).map { i ->
            if (i > 1) t.playSilentUtterance(prefs.doubleGapMs, TextToSpeech.QUEUE_ADD, null)
            val r = t.speak(text, mode, params, "speak-${++utterance}")
            mode = TextToSpeech.QUEUE_ADD
            r == TextToSpeech.SUCCESS
        }.all { it }
        if (!ok) StatusHub.update { copy(lastError = "The speech engine didn't take the text.") }
        return ok
    }

    private companion object {
        /** The stream speech, chime and [tooQuiet] use. */
        const val STREAM = AudioManager.STREAM_MUSIC
        /** Gain of the volume boost, in millibels (+6 dB). */
        const val BOOST_GAIN_MB = 600
        const val CHIME_MS = 200
    }
}
