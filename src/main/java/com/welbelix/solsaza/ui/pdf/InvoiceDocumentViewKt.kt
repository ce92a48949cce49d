package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.buildDocumentPaymentSummaryLines

@Composable
private fun PaymentMethodsBlock(profile: BusinessProfile) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Available payment methods:",
            color = DocColors.Slate500,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The license needs both the toggle and a non-blank number, so a whitespace-only value is
        // skipped.
        if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
            Text(
                text = "License: ${profile.licenseNumber.trim()}",
                modifier = Modifier.padding(bottom = 8.dp),
                color = DocColors.Slate600,
                fontSize = 12.sp,
            )
        }
        // Each summary line gets its own Text. An empty list leaves only the heading.
        for (line in buildDocumentPaymentSummaryLines(profile)) {
            Text(
                text = line,
                modifier = Modifier.padding(bottom = 4.dp),
                color = DocColors.Slate600,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        regulatoryFooter(profile)
    }
}

@Composable
private fun regulatoryFooter(profile: BusinessProfile) {
    // Certifications always come before insurance, and both are trimmed and joined with one space
    // into a single small paragraph.
    val parts = buildList {
        if (profile.showCertificationsOnDocuments && profile.certifications.isNotBlank()) {
            add(profile.certifications.trim())
        }
        if (profile.showInsuranceOnDocuments && profile.insuranceInfo.isNotBlank()) {
            add(profile.insuranceInfo.trim())
        }
    }
    // Returning before the spacer means no empty 12dp gap is left at the bottom when neither
    // certifications nor insurance is shown.
    if (parts.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    Text(
        text = parts.joinToString(" "),
        color = DocColors.Slate400,
        fontSize = 10.sp,
        lineHeight = 15.sp,
    )
}
