/*
 * Starts the app as Android does, from its manifest (App, then the launcher activity), and checks
 * that the home screen's header shows.
 */
package com.caltevio.speaker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsHomeHeader() {
        rule.onNodeWithText("Robin's Speaker").assertExists()
    }
}
