/*
 * Starts MainActivity with the expiry rule given no seeding block and checks that onboarding
 * appears instead of the beta-ended screen.
 */
package com.welbelix.solsaza

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FreshInstallTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry()).around(compose)

    @Test
    fun freshInstallOpensOnboarding() {
        compose.waitForIdle()
        // The beta-ended text must not be shown at all.
        assertTrue(compose.onAllNodesWithText("Beta test build has ended").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Set up N78-Ops").assertExists()
    }
}
