/*
 * Picks a once-a-day festival greeting tag in the user's language from a calendar that is loaded
 * once and cached for the process. load parses a JSON list of festivals, each with an inclusive
 * date range and per-language tags. tagForToday matches today against the list, checks and records
 * a per-day stamp in Prefs, then maps the app language to a tag key.
 */
package com.caltevio.speaker.core

import android.content.Context
import org.json.JSONArray
import java.io.File
import java.time.LocalDate

// Festival calendar for "happy {festival}" tags. Read from assets/festivals.json, unless
// files/festivals.json exists, which takes its place.
object Festivals {
    private data class Fest(val name: String, val from: LocalDate, val to: LocalDate, val tags: Map<String, String>)

    /**
     * Null until the first load. An empty list is cached too, so a failed read is not retried
     * while the process lives.
     */
    @Volatile private var cache: List<Fest>? = null

    private fun load(ctx: Context): List<Fest> {
        cache?.let { return it }
        synchronized(this) {
            // Checked again inside the lock so that when several threads get past the first check,
            // only one of them parses.
            cache?.let { return it }
            // Any read or parse failure, such as a missing key or a bad date, gives an empty
            // calendar instead of throwing.
            val loaded = runCatching {
                val f = File(ctx.filesDir, "festivals.json")
                val text = if (f.exists()) f.readText()
                else ctx.assets.open("festivals.json").bufferedReader().use { it.readText() }
                val arr = JSONArray(text)
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    val tg = o.getJSONObject("tags")
                    Fest(o.getString("name"), LocalDate.parse(o.getString("from")), LocalDate.parse(o.getString("to")),
                        tg.keys().asSequence().associateWith { k -> tg.getString(k) })
                }
            }.getOrDefault(emptyList())
            cache = loaded
            return loaded
        }
    }

    // The tag to prepend if today is a festival day AND it hasn't been spoken yet today.
    // Claims the slot when it returns a tag.
    fun tagForToday(ctx: Context, prefs: Prefs): String? {
        if (!prefs.festivalTags) return null
        val today = LocalDate.now()
        // Both ends of the range count, and if ranges overlap the first matching entry wins.
        val fest = load(ctx).firstOrNull { !today.isBefore(it.from) && !today.isAfter(it.to) } ?: return null
        val stamp = "${fest.name}@$today"
        if (prefs.lastFestivalStamp == stamp) return null      // already greeted today
        prefs.lastFestivalStamp = stamp
        // The "hi", "bho" and "mai" bases share the "hi" tags, and every other non-English base
        // uses "ne".
        val key = when (Languages.base(prefs.lang)) { "hi", "bho", "mai" -> "hi"; "en" -> "en"; else -> "ne" }
        // A missing language key falls back to "en", and the result is null if that is missing
        // too.
        return fest.tags[key] ?: fest.tags["en"]
    }
}
