/*
 * Renders two Compose cards for a business client: one lists each quote with a total recomputed
 * through QuoteManager.calculateTotal, the other shows how many assets the client holds. Both read
 * only the passed client and hold no state of their own.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteManager
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun QuoteTool(client: BusinessClient, manager: QuoteManager) {
    Card(modifier = Modifier.padding(8.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(UiCopy.ClientTools.quoteBuilderFor(client.name), fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
            // With no quotes, only the heading and the button appear.
            client.quotes.forEach {
                // The total is recomputed on every recomposition and shown through toString, with
                // no number formatting applied.
                Text(UiCopy.ClientTools.quoteIdTotalLine(it.quoteId, QuoteManager.calculateTotal(it).toString()), fontSize = AppTextSizes.sm)
            }
            Button(onClick = { }) { }
        }
    }
}

@Composable
fun DataVaultTool(client: BusinessClient) {
    Card(modifier = Modifier.padding(8.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Secure files", fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
            Text(UiCopy.ClientTools.secureFilesCount(client.assets.size), fontSize = AppTextSizes.sm)
            Button(onClick = { }) { }
        }
    }
}
