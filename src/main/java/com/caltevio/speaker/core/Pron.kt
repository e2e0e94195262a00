/*
 * Loads a name-to-pronunciation list and rewrites text with it. parse turns the file text into
 * ordered pairs. apply runs those pairs over a sentence one after another, so a later entry sees
 * the output of the earlier replacements.
 */
package com.caltevio.speaker.core

object Pron {

    /** Parses newline-separated `Name=Pronunciation` lines. Blank lines and lines missing `=`
     *  or with an empty key/value are skipped. Keeps file order. */
    fun parse(text: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        for (line in text.lines()) {
            val eq = line.indexOf('=')
            // eq <= 0 rejects both a missing '=' (index -1) and a line that starts with '='. Only
            // the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c".
            val pair = if (eq <= 0) null
            else {
                val key = line.substring(0, eq).trim()
                val value = line.substring(eq + 1).trim()
                if (key.isEmpty() || value.isEmpty()) null else key to value
            }
            if (pair != null) out.add(pair)
        }
        return out
    }

    /** Replaces each dictionary key in [text] with its value, matched case-insensitively, only at
     *  word boundaries (Unicode letter/mark/digit classes — fine for Nepali/Hindi script too). */
    fun apply(text: String, dict: List<Pair<String, String>>): String {
        var out = text
        for ((key, value) in dict) {
            // These lookarounds act as word boundaries in which letters, combining marks and
            // digits all count as word characters. The key itself is escaped and so matched
            // literally.
            val escaped = "(?<![\\p{L}\\p{M}\\p{N}])" + Regex.escape(key) + "(?![\\p{L}\\p{M}\\p{N}])"
            val re = Regex(escaped, RegexOption.IGNORE_CASE)
            // escapeReplacement so names can contain $ or \ safely.
            out = re.replace(out, Regex.escapeReplacement(value))
        }
        return out
    }
}
