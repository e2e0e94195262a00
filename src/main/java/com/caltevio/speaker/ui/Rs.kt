/*
 * Looks up a string resource by its id through the running application, for code that has no
 * Context of its own.
 */
package com.caltevio.speaker.ui

import com.caltevio.speaker.App

/** The string resource [id] in the app's current configuration. */
fun rs(id: Int): String = App.instance.getString(id)
