package com.caltevio.speaker.core

/** One language's phrase template (matches a languages.json language entry). */
data class LangTemplate(
    val name: String?, val inTpl: String, val outTpl: String,
    val via: String, val from: String, val to: String,
    val numbers: String, val rupees: String?, val paisa: String?,
    /** Custom voice tags. Empty = language's default voice list. */
    val voices: List<String>,
)
