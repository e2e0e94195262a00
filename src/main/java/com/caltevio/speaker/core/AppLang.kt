package com.caltevio.speaker.core

/** A language the app can speak, with its status. */
data class AppLang(
    val code: String,
    val english: String,
    /** Native script name. */
    val native: String,
    /** Base language code. */
    val base: String,
    val status: LangStatus,
)
