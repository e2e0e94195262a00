/*
 * Payment direction. IN selects the incoming template in Announcer.
 */
package com.caltevio.speaker.core

enum class Direction { IN, OUT, UNKNOWN }
