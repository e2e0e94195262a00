/*
 * Wraps rs as an object usable wherever an (Int) -> String is expected.
 */
package com.caltevio.speaker.ui

private object RsRef34 : (Int) -> String {
    override fun invoke(id: Int): String = rs(id)
}
