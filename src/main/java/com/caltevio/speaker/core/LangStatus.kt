/*
 * Marks a language as ready, draft, or speaking through another language.
 */
package com.caltevio.speaker.core

enum class LangStatus { READY, DRAFT, FALLBACK }
