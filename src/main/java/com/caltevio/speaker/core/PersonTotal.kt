/*
 * Holds one person's payment count and summed payment amount.
 */
package com.caltevio.speaker.core

data class PersonTotal(
    val person: String,
    val count: Int,
    val total: Double,
)
