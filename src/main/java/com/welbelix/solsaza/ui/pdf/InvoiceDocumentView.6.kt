package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.logic.billing.Quote

// The line items table: a header row, then one row per billed item,
// with a divider between consecutive items.
@Composable
private fun LineItemsTable(quote: Quote) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DocColors.headerBlue)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header widths (weight 1, then 56, 72 and 72 dp) and the 14 dp side padding must
            // match the item rows, or the columns will not line up.
            Text("Items", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, modifier = Modifier.weight(1f))
            Text("Qty", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.Center, modifier = Modifier.width(56.dp))
            Text("Price", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
            Text("Amount", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
        }
        quote.items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This inner weighted row takes the space left after the three fixed columns, so
                // the "(T)" mark stays right beside a description that wraps instead of being
                // pushed off.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    LineItemDescriptionCell(
                        modifier = Modifier.weight(1f),
                        description = item.description,
                    )
                    // Only taxable items get the "(T)" mark, with a 4 dp gap before it.
                    if (item.isTaxable) {
                        Spacer(Modifier.width(4.dp))
                        Text("(T)", color = DocColors.slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // This column is 56 dp wide and centred, matching the "Qty" header.
                Text(formatQuantity(item.quantity), color = DocColors.slate700, fontSize = 14.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.width(56.dp))
                Text(MoneyFormat.format(item.unitPrice), color = DocColors.slate700, fontSize = 14.sp,
                    textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
                Text(
                    MoneyFormat.format(item.subtotal),
                    color = DocColors.slate900,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(72.dp),
                )
            }
            // The divider goes only between items, never after the last one; with no items,
            // lastIndex is -1 and no divider is drawn.
            if (index < quote.items.lastIndex) {
                HorizontalDivider(thickness = 1.dp, color = DocColors.border)
            }
        }
    }
}
