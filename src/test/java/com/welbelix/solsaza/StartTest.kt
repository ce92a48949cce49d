package com.welbelix.solsaza

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as started today: SolsaZaApp and MainActivity from the real manifest, past the beta expiry. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsIntoTheBackupOnlyLayer() {
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is SolsaZaApp)
        rule.onNodeWithText("Beta test build has ended").assertExists()
    }
}
