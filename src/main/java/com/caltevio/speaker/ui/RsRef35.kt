/*
 * Exposes rs as a singleton function object taking an Int id.
 */
package com.caltevio.speaker.ui

private object RsRef35 : (Int) -> String {
    override fun invoke(id: Int): String = rs(id)
}
