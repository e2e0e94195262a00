/*
 * Helpers for alert names: one picks a single word from a full name, and the other tests whether a
 * person string contains any entry of a list.
 */
package com.caltevio.speaker.core

/** Name parsing and matching. No UI, no state. */
object Names {
    /** Picks the word to alert on from a full name. */
    fun firstName(full: String): String {
        // A blank name leaves no parts, so the raw input is returned.
        val parts = full.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Prefer the first word longer than one character: drops salutation initials like "M."
        // in "M. Sharma" so the alert word is Sharma, not the lone initial M.
        return parts.firstOrNull { it.trimEnd('.').length > 1 } ?: parts.firstOrNull() ?: full
    }

    /** True when [person] names anyone in the list [list] (substring match, case-insens). */
    fun matchesAny(person: String?, list: String): Boolean {
        // A null or blank person never matches, whatever the list.
        if (person.isNullOrBlank()) return false
        return TextRules.parseList(list).any { person.contains(it, ignoreCase = true) }
    }
}
