package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.Quote

// The totals block of the invoice: subtotal, optional discount, optional sales tax,
// total and amount due rows.
@Composable
private fun TotalsStack(profile: BusinessProfile, quote: Quote) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // rawSubtotal is shown before the discount and tax rows that follow.
        Text("Subtotal", color = DocColors.Slate600, fontSize = 13.sp)
        Text(MoneyFormat.format(quote.rawSubtotal), color = DocColors.Slate900, fontSize = 13.sp)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp),
        thickness = 1.dp,
        color = DocColors.Border,
    )
    // The minus sign is added here, and discountAmount is formatted as given.
    if (quote.discountType != DiscountType.NONE) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Discount (${humanizeDiscountType(quote.discountType)})",
                color = DocColors.DiscountGreen,
                fontSize = 13.sp,
            )
            Text(
                "-${MoneyFormat.format(quote.discountAmount)}",
                color = DocColors.DiscountGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 6.dp),
            thickness = 1.dp,
            color = DocColors.Border,
        )
    }
    // The tax row depends on the profile flag, not on the rate, so a zero rate still prints "Sales
    // tax (0%)".
    if (profile.documentShowSalesTaxLine) {
        val ratePct = quote.config.salesTaxRate * 100.0
        // Whole percentages print without decimals: a rate of 0.08 gives 8.0 and prints "8". Float
        // products often miss this check, so 0.07 * 100.0 yields 7.000000000000001 and falls
        // through to the rounding branch below.
        val formattedRate = if (ratePct % 1.0 == 0.0) {
            ratePct.toInt().toString()
        } else {
            // Round to two decimals; drop a trailing ".0" when the rounding lands on a whole number.
            val rounded = (ratePct * 100).let { Math.round(it) / 100.0 }
            val s = rounded.toString()
            // The trailing ".0" appears when the rounded value is whole, as in 7.0 from the
            // example above, so it still prints "7".
            if (s.endsWith(".0")) s.dropLast(2) else s
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sales tax ($formattedRate%)", color = DocColors.Slate600, fontSize = 13.sp)
            Text(MoneyFormat.format(quote.totalSalesTax), color = DocColors.Slate900, fontSize = 13.sp)
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 6.dp),
            thickness = 1.dp,
            color = DocColors.Border,
        )
    }

    Spacer(Modifier.height(4.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Total", color = DocColors.Slate900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            MoneyFormat.format(quote.grandTotal),
            color = DocColors.Slate900,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "Amount due (USD)",
            color = DocColors.Slate500,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
        )
        // Amount due shows the same grandTotal as the Total row. The "(USD)" label is fixed and
        // does not come from the quote.
        Text(
            MoneyFormat.format(quote.grandTotal),
            color = DocColors.Slate900,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
