/*
 * Builds the selectable language list by merging a fixed built-in catalogue with custom phrase
 * templates parsed from languages.json in the app's files directory. loadOverrides replaces the
 * shared volatile overrides map as a whole. Every later call to all, get, base and voiceTags reads
 * that map, so their results change once it has run. Overrides for unknown codes become extra
 * draft languages based on Nepali, and overrides for built-in fallback codes promote those entries
 * to draft.
 */
package com.caltevio.speaker.core

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Static catalogue of selectable languages.
 * [base] is the underlying phrase-template language a language speaks with.
 *
 * Template overrides (for a built-in language or a new language added by the user)
 * load from filesDir/languages.json via [loadOverrides].
 */
object Languages {

    /**
     * This order is the order all() returns. The fourth argument is the template base, which
     * differs from the code only for FALLBACK entries, such as bjj speaking through mai.
     */
    private val built = listOf(
        AppLang("mix", "Nepali + English mix", "नेपाली + English", "mix", LangStatus.READY),
        AppLang("ne", "Nepali", "नेपाली", "ne", LangStatus.READY),
        AppLang("en", "English", "English", "en", LangStatus.READY),
        AppLang("hi", "Hindi", "हिन्दी", "hi", LangStatus.READY),
        AppLang("bho", "Bhojpuri", "भोजपुरी", "bho", LangStatus.DRAFT),
        AppLang("mai", "Maithili", "मैथिली", "mai", LangStatus.DRAFT),
        AppLang("bjj", "Bajjika", "बज्जिका", "mai", LangStatus.FALLBACK),
        AppLang("mag", "Magahi", "मगही", "hi", LangStatus.FALLBACK),
        AppLang("awa", "Awadhi", "अवधी", "hi", LangStatus.FALLBACK),
        AppLang("ur", "Urdu (Hindustani)", "उर्दू", "hi", LangStatus.FALLBACK),
        AppLang("new", "Newari (Nepal Bhasa)", "नेपाल भाषा", "ne", LangStatus.FALLBACK),
        AppLang("thr", "Tharu", "थारू", "ne", LangStatus.FALLBACK),
        AppLang("tmg", "Tamang", "तामाङ", "ne", LangStatus.FALLBACK),
        AppLang("mgp", "Magar", "मगर", "ne", LangStatus.FALLBACK),
        AppLang("gvr", "Gurung", "गुरुङ", "ne", LangStatus.FALLBACK),
        AppLang("lif", "Limbu", "लिम्बू", "ne", LangStatus.FALLBACK),
        AppLang("rai", "Rai (Kirat)", "राई", "ne", LangStatus.FALLBACK),
        AppLang("xsr", "Sherpa", "शेर्पा", "ne", LangStatus.FALLBACK),
        AppLang("dty", "Doteli", "डोटेली", "ne", LangStatus.FALLBACK),
        AppLang("raj", "Rajbanshi", "राजवंशी", "ne", LangStatus.FALLBACK),
        AppLang("tkt", "Kumhali / Majhi / Danuwar and others", "अन्य भाषा", "ne", LangStatus.FALLBACK),
    )

    /** Custom language templates loaded from languages.json, keyed by language code. */
    @Volatile var overrides: Map<String, LangTemplate> = emptyMap()

    /**
     * The list is rebuilt from the current overrides on every call, so get() scans a fresh list
     * each time.
     */
    fun all(): List<AppLang> {
        // Overrides for built-in codes add no extra language; they only upgrade the built-in entry.
        val custom = overrides.filterKeys { k -> built.none { it.code == k } }

        // Both labels of a custom language use the template name, or the code when the name is
        // missing.
        val extra = custom.map { (code, o) ->
            AppLang(code, o.name ?: code, o.name ?: code, "ne", LangStatus.DRAFT)
        }
        // Only FALLBACK entries are promoted by an override. An override for tmg makes it DRAFT,
        // while an override for ne leaves it READY.
        return built.map { b ->
            if (overrides[b.code] != null && b.status == LangStatus.FALLBACK)
                b.copy(status = LangStatus.DRAFT) else b
        } + extra
    }

    fun get(code: String): AppLang? = all().find { it.code == code }

    /**
     * Built-in codes return their catalogue base, and any other code, including every custom one,
     * resolves to "ne".
     */
    fun base(code: String): String =
        built.find { it.code == code }?.base
            ?: if (!overrides.containsKey(code) && code in setOf("ne", "en", "mix", "hi", "bho", "mai"))
                code else "ne"

    /** Voice-tag preferences for a custom language (languages.json entries that define them). */
    fun voiceTags(code: String): List<String>? =
        overrides[code]?.voices?.ifEmpty { null }

    /**
     * For FALLBACK entries, a base of hi shows Hindi, mai shows Maithili and every other base
     * shows Nepali.
     */
    fun label(l: AppLang): String = when (l.status) {
        LangStatus.READY -> "${l.native} · ${l.english}"
        LangStatus.DRAFT -> "${l.native} · ${l.english} (draft)"
        LangStatus.FALLBACK -> "${l.native} · ${l.english} (speaks ${when (l.base) { "hi" -> "Hindi"; "mai" -> "Maithili"; else -> "Nepali" }})"
    }

    /** Parse custom templates from languages.json; any error leaves no overrides loaded. */
    fun loadOverrides(ctx: Context) {
        // Any read or parse exception, such as malformed JSON, leaves an empty map and does not
        // keep earlier overrides.
        overrides = runCatching {
            val f = File(ctx.filesDir, "languages.json")
            // A missing file also clears any previously loaded overrides.
            if (!f.exists()) {
                emptyMap()
            } else {
                val root = JSONObject(f.readText())
                // Each top-level key is a language code. Entries that are not objects, or that
                // lack a non-blank in or out template, are dropped.
                root.keys().asSequence().mapNotNull { code ->
                    val o = root.optJSONObject(code) ?: return@mapNotNull null
                    val inT = o.optString("in").ifBlank { null } ?: return@mapNotNull null
                    val outT = o.optString("out").ifBlank { null } ?: return@mapNotNull null
                    // A missing voices array gives an empty list, which voiceTags reports as null.
                    val v = o.optJSONArray("voices")
                    // When via, from and to are absent, each gets a placeholder followed by a
                    // space. numbers is forced to ne, hi or en, defaulting to ne, and a blank
                    // name, rupees or paisa becomes null.
                    code to LangTemplate(
                        name = o.optString("name").ifBlank { null },
                        inTpl = inT,
                        outTpl = outT,
                        via = o.optString("via", "{source} "),
                        from = o.optString("from", "{person} "),
                        to = o.optString("to", "{person} "),
                        numbers = o.optString("numbers", "ne").takeIf { it in setOf("ne", "hi", "en") } ?: "ne",
                        rupees = o.optString("rupees").ifBlank { null },
                        paisa = o.optString("paisa").ifBlank { null },
                        voices = (0 until (v?.length() ?: 0)).map { i -> v!!.getString(i) },
                    )
                }.toMap()
            }
        }.getOrDefault(emptyMap())
    }
}
