/*
 * Holds the count and total returned by the DAO's aggregate queries.
 */
package com.caltevio.speaker.data

data class SumRow(val cnt: Int, val total: Double)
