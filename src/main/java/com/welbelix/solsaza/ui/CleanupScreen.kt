/*
 * Shows a read-only list of calendar appointments for cleanup and hands each one off to an
 * external calendar app. CleanupUtilityScreen narrows the given list with CleanupLogic, then shows
 * either a centered empty-state message or a scrolling list of CleanupItem cards. Each card only
 * reports its button press through a callback, and the screen turns that press into a view intent
 * built from CleanupLogic.getUri, so editing and deleting happen outside this code.
 */
package com.welbelix.solsaza.ui

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.calendar.CleanupLogic
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun CleanupUtilityScreen(appointments: List<IndAppointment>) {
    val context = LocalContext.current
    // Keying remember on appointments reruns the filter only when a list unequal to the previous
    // one arrives, not on every recomposition.
    val taggedList = remember(appointments) { CleanupLogic.getSolsaZaTaggedDeviceEvents(appointments) }

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Calendar cleanup", color = electricCyan, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
        Text(
            "N78-Ops job events only (see your calendar\u2019s description for the app origin tag). Open each in your calendar app to edit or delete \u2014 the app does not write the calendar.",
            color = textDim,
            fontSize = AppTextSizes.sm,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        if (taggedList.isEmpty()) {
            // Filling the remaining space lets Center place the message in the middle of the area
            // below the header text.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("No matching appointments.", color = textDim, fontSize = AppTextSizes.sm)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(taggedList) { item ->
                    CleanupItem(item) {
                        // An ACTION_VIEW intent with only a data URI leaves the choice of handling
                        // app to the system.
                        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                            data = android.net.Uri.parse(CleanupLogic.getUri(item))
                        })
                    }
                }
            }
        }
    }
}

@Composable
fun CleanupItem(appointment: IndAppointment, onOpenInCalendar: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = groupedSurface,
        border = BorderStroke(1.dp, cardStroke)
    ) {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all the width the button does not need, so the button
            // stays at the right edge and long titles wrap instead of pushing it aside.
            Column(Modifier.weight(1f)) {
                Text(appointment.title, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Black)
                Text(UiCopy.Cleanup.systemId(appointment.systemId), color = textDim, fontSize = AppTextSizes.sm)
            }
            // The card holds no navigation of its own; the caller decides what the press does.
            Button(onClick = onOpenInCalendar) {
                Text("Open in calendar")
            }
        }
    }
}
