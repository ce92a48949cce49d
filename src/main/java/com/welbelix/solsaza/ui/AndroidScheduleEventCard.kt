/*
 * Adapts a java.time LocalDate to the shared EventCard composable by converting it to a
 * kotlinx.datetime LocalDate.
 */
package com.welbelix.solsaza.ui

import androidx.compose.runtime.Composable
import com.solsaza.ui.EventCard
import java.time.LocalDate
import kotlinx.datetime.toKotlinLocalDate

@Composable
fun EventCard(date: LocalDate, title: String, onClick: () -> Unit) {
    EventCard(date = date.toKotlinLocalDate(), title = title, onClick = onClick)
}
