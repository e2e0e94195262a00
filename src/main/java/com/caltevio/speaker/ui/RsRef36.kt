/*
 * Singleton (Int) -> String that forwards each id straight to rs.
 */
package com.caltevio.speaker.ui

private object RsRef36 : (Int) -> String {
    override fun invoke(id: Int): String = rs(id)
}
