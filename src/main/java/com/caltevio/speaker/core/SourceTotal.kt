/*
 * Holds a per-source payment count with received and sent sums.
 */
package com.caltevio.speaker.core

data class SourceTotal(val source: String?, val count: Int, val received: Double, val sent: Double) {
    val total: Double get() = received + sent
}
