/*
 * Shows the tools screen in its own activity and closes the activity when that screen's back
 * callback fires.
 */
package com.caltevio.speaker.ui

import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Full-screen hub for the Speaker tools. Going back closes the activity.
 */
class ToolsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSpeakerContent {
            ToolsScreen { finish() }
        }
    }
}
