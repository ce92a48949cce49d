/*
 * Returns the stress-fixture settings injection's string result unchanged.
 */
package com.welbelix.solsaza

import com.welbelix.solsaza.debug.StressTestFixtures

internal fun injectFromSettingsUi(): String = StressTestFixtures.injectFromSettingsUi()
