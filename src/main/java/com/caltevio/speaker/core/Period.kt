package com.caltevio.speaker.core

/** A time window for totals; MTD is month to date. */
enum class Period { DAY, WEEK, MONTH, MTD }
