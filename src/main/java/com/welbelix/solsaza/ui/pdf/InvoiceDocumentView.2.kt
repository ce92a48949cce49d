package com.welbelix.solsaza.ui.pdf

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.PhoneNumberFormat
import java.util.Locale

// Document header: the logo, the business name and license line, the address
// block and the contact lines.
@Composable
private fun DocumentHeader(
    profile: BusinessProfile,
    logo: Bitmap?,
    docWordUpper: String,
) {
    // The formatted number is used when the formatter returns non-blank text. Otherwise the
    // trimmed raw value is shown, so unrecognised input still prints instead of vanishing.
    val bizPhone = run {
        val t = profile.phone.trim()
        val f = PhoneNumberFormat.formatNanp(t)
        f.ifBlank { t }
    }
    val bizEmail = profile.email.trim()
    // Lowercasing with Locale.ROOT keeps the result independent of the device locale; under a
    // Turkish locale, for example, "I" would otherwise become a dotless "ı".
    val bizWebsite = profile.website.trim().lowercase(Locale.ROOT)
    val streetLine = profile.street.trim()
    val street2Line = profile.street2.trim()
    val cityStateZipLine = profile.documentCityStateZipCountryLine
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Left column = logo.
        Box(
            modifier = Modifier
                .weight(1f)
                // Cap the logo area height.
                .heightIn(max = 100.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // When the logo is off or missing, the empty Box still takes its weight, so the title
            // column keeps half the row width instead of stretching left.
            if (profile.showLogoOnDocuments && logo != null) {
                // The requested 420x100 dp is clamped by the left column's width and the 100 dp
                // height cap. Fit then scales the bitmap to stay inside that area without
                // cropping.
                Image(
                    bitmap = logo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(
                        width = 420.dp,
                        height = 100.dp,
                    ),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Right column = document title + optional business/address/contact block
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            // Align every block in the info lines to the trailing edge.
            horizontalAlignment = Alignment.End,
        ) {
            // The document title is always drawn, whatever the profile toggles say.
            Text(
                text = docWordUpper,
                color = DocColors.slate900,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
            // The license rides on the name line in bold, so here it only appears when the display
            // name is non-blank. With the name toggled off, it is drawn alone, smaller and greyer.
            if (profile.showBusinessNameOnDocuments) {
                val businessDisplay = businessDisplayNameForDocuments(profile)
                if (businessDisplay.isNotBlank()) {
                    // The spacer sits inside the blank check, so an empty name leaves no stray gap
                    // under the title.
                    Spacer(modifier = Modifier.height(8.dp))
                    val nameLine =
                        if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
                            "$businessDisplay NO# ${profile.licenseNumber.trim()}"
                        } else {
                            businessDisplay
                        }
                    Text(
                        text = nameLine,
                        color = DocColors.slate900,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        // Force trailing alignment for business / address block.
                        textAlign = TextAlign.End,
                    )
                }
            } else if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "NO# ${profile.licenseNumber.trim()}",
                    color = DocColors.slate400,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                )
            }
            // Address is toggled independently of the business name.
            if (profile.showAddressOnDocuments &&
                (streetLine.isNotBlank() || street2Line.isNotBlank() || cityStateZipLine.isNotBlank())
            ) {
                Spacer(modifier = Modifier.height(6.dp))
                // Cap the address block width.
                Column(
                    modifier = Modifier.widthIn(
                        max = 280.dp,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    // Each address line is drawn only when non-blank.
                    if (streetLine.isNotBlank()) {
                        Text(
                            text = streetLine,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                    if (street2Line.isNotBlank()) {
                        // The 2 dp gaps are added only between lines that are actually drawn. For
                        // example, with a blank street and both street2 and the city line present,
                        // exactly one gap appears.
                        if (streetLine.isNotBlank()) Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = street2Line,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                    if (cityStateZipLine.isNotBlank()) {
                        if (streetLine.isNotBlank() || street2Line.isNotBlank()) Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = cityStateZipLine,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
            if (profile.showPhoneOnDocuments && bizPhone.isNotBlank()) {
                // This uses a 4 dp gap, wider than the 2 dp between email and website, to set the
                // contact lines apart from the block above.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = bizPhone,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            if (profile.showEmailOnDocuments && bizEmail.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = bizEmail,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            if (profile.showWebsiteOnDocuments && bizWebsite.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = bizWebsite,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}
