/*
 * Function object that delegates every invoke call directly to rs.
 */
package com.caltevio.speaker.ui

private object RsRef53 : (Int) -> String {
    override fun invoke(id: Int): String = rs(id)
}
