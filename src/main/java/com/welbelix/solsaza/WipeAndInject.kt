/*
 * Passes the context to StressTestFixtures.wipeRegistryAndInject and returns its string unchanged.
 */
package com.welbelix.solsaza

import android.content.Context
import com.welbelix.solsaza.debug.StressTestFixtures

internal fun wipeAndInject(context: Context): String =
    StressTestFixtures.wipeRegistryAndInject(context)
