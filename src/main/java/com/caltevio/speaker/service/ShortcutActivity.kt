/*
 * Runs the QuickAction named by the launching intent's action, then finishes without showing any
 * content.
 */
package com.caltevio.speaker.service

import android.app.Activity
import android.os.Bundle

/** Handles a launcher-shortcut intent and vanishes. */
class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QuickAction.run(this, intent?.action)
        finish()
    }
}
