package com.caltevio.speaker.setup

/** One item on the setup checklist. */
data class Check(
    val id: String,
    val title: String,
    val ok: Boolean?,
    val reason: String,
    val how: String? = null,
    val fix: (() -> Unit)? = null
)
