/*
 * Lets rs be passed as a value of type (Int) -> String.
 */
package com.caltevio.speaker.ui

private object RsRef54 : (Int) -> String {
    override fun invoke(id: Int): String = rs(id)
}
