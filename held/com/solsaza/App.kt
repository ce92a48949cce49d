/*
 * Root composable that wraps the main screen in the Material 3 theme.
 */
package com.solsaza

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun App() {
    MaterialTheme {
        Eva26Screen()
    }
}
