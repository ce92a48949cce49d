/*
 * Provides a settings card that edits a delivery tax matrix: an on/off switch, a list of
 * jurisdictions with a label and a percent rate each, and a list of delivery circles that each
 * point at one jurisdiction. DeliveryTaxZonesSettings loads the matrix from the registry into one
 * state holder. Every edit builds a new copy of the matrix and passes it to the local persist
 * function, which replaces the shown state and saves it. ZoneEditorRow edits one circle but never
 * writes the matrix itself; it reports a changed zone or a removal, and the parent merges that
 * into the matrix by zone id. Text fields keep their own raw strings in remembered state, so
 * partly typed input such as "8." stays visible while only values that parse reach the matrix.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.theme.AppTextSizes
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.billing.DeliveryTaxZone
import com.solsaza.logic.billing.TaxDeliveryMatrix
import com.solsaza.logic.billing.TaxDeliveryMatrixStore
import com.solsaza.logic.billing.TaxJurisdictionEntry
import java.util.Locale
import java.util.UUID

/**
 * Draws the card, or only a notice when ClientManager has no registry manager. A new
 * profileRevision value re-reads the profile, the registry and the stored matrix, and resets every
 * remembered field text below to the saved values.
 */
@Composable
fun DeliveryTaxZonesSettings(profileRevision: Int = 0) {
    // These three are keyed on profileRevision, so they are read once and kept across
    // recompositions; a change made elsewhere to the stored matrix is not picked up until the
    // revision changes.
    val profile = remember(profileRevision) { ProfileManager.profile }
    val registry = remember(profileRevision) { ClientManager.registryManager }
    val matrixState = remember(profileRevision) { mutableStateOf(TaxDeliveryMatrixStore.load(registry)) }

    // Updates the shown matrix and saves it to the registry.
    fun persist(m: TaxDeliveryMatrix) {
        // With no registry, neither the shown state nor the store is touched, so the edit is
        // dropped.
        if (registry == null) return
        matrixState.value = m
        TaxDeliveryMatrixStore.save(registry, m)
    }

    // Returning here ends the composable, so nothing below is drawn without a registry.
    if (registry == null) {
        Text(
            "Delivery tax settings are unavailable.",
            modifier = Modifier.padding(8.dp),
            color = textDim,
            fontSize = AppTextSizes.button,
        )
        return
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text(
                "Delivery tax areas",
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Set jurisdiction rates, then add circles (radius in miles) around your shop or typical delivery areas. " +
                    "You can center each circle on your business address (Settings → Profile) or on manual latitude and longitude. " +
                    "Quotes use the client’s street address for distance when service latitude and longitude are left blank; " +
                    "you can still enter coordinates on the client profile to override geocoding.",
                color = textDim,
                fontSize = AppTextSizes.button,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Use delivery-area tax", color = graphiteText, fontSize = AppTextSizes.button)
                // The switch only flips enabled; jurisdictions and zones are copied unchanged.
                Switch(
                    checked = matrixState.value.enabled,
                    onCheckedChange = { persist(matrixState.value.copy(enabled = it)) },
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("Jurisdiction rates", color = cobaltPrimary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // The remembered row states are keyed by jurisdiction id because rows shift position
            // when one is deleted; a row that now shows a different id gets a new key and re-reads
            // its label and rate instead of keeping the deleted row's text.
            for (j in matrixState.value.jurisdictions) {
                val jid = j.id
                val labelRow = remember(jid, profileRevision) { mutableStateOf(j.label) }
                val pctRow = remember(jid, profileRevision) {
                    // The rate is stored as a fraction and shown as a percent, so 0.0825 appears
                    // as "8.25".
                    mutableStateOf(formatPct(j.salesTaxRate))
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each keystroke saves at once: the entry whose id matches gets the new label
                    // and every other entry is copied as is.
                    IndInputDefaults.UnboxedSettingsField(
                        label = "Label",
                        value = labelRow.value,
                        onValueChange = {
                            labelRow.value = it
                            persist(
                                matrixState.value.copy(
                                    jurisdictions = matrixState.value.jurisdictions.map { x ->
                                        if (x.id == j.id) x.copy(label = it) else x
                                    },
                                ),
                            )
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    Spacer(Modifier.padding(4.dp))
                    IndInputDefaults.UnboxedSettingsField(
                        label = "Tax rates",
                        value = pctRow.value,
                        onValueChange = { s ->
                            if (s.isEmpty() || s.toDoubleOrNull() != null) {
                                pctRow.value = s
                                // Empty text saves a rate of 0.0.
                                val p = s.toDoubleOrNull() ?: 0.0
                                // The typed percent is divided by 100 before it is stored, so
                                // "8.25" saves 0.0825 and "7" saves 0.07.
                                persist(
                                    matrixState.value.copy(
                                        jurisdictions = matrixState.value.jurisdictions.map { x ->
                                            if (x.id == j.id) x.copy(salesTaxRate = p / 100.0) else x
                                        },
                                    ),
                                )
                            }
                        },
                        modifier = Modifier.weight(0.55f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        suffix = "%",
                        singleLine = true,
                    )
                    // Removing a jurisdiction also removes every zone whose jurisdictionId matches
                    // it, so no circle is left pointing at an id that no longer exists.
                    IconButton(
                        onClick = {
                            persist(
                                matrixState.value.copy(
                                    jurisdictions = matrixState.value.jurisdictions.filter { it.id != j.id },
                                    zones = matrixState.value.zones.filter { it.jurisdictionId != j.id },
                                ),
                            )
                        },
                    ) {
                        Icon(Icons.Default.Delete, "Remove", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // A new entry gets a random UUID, so it never collides with an existing row key, and a
            // starting rate of 0.0825, which shows as 8.25 percent.
            Button(
                onClick = {
                    val id = UUID.randomUUID().toString()
                    persist(
                        matrixState.value.copy(
                            jurisdictions = matrixState.value.jurisdictions + TaxJurisdictionEntry(
                                id,
                                "New jurisdiction",
                                0.0825,
                            ),
                        ),
                    )
                },
                modifier = Modifier.align(Alignment.Start),
            ) { Text("Add jurisdiction") }
            Spacer(Modifier.height(16.dp))
            Text("Delivery circles", color = cobaltPrimary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // Circles are listed and added only while a jurisdiction exists, because ZoneEditorRow
            // and the add button both call first() on the jurisdiction list, which throws on an
            // empty list.
            if (matrixState.value.jurisdictions.isEmpty()) {
                Text(
                    "Add at least one jurisdiction before delivery circles.",
                    color = textDim,
                    fontSize = AppTextSizes.button,
                )
            } else {
                for (z in matrixState.value.zones) {
                    // onUpdate swaps in the zone whose id matches, and onRemove filters out the id
                    // captured for this row.
                    ZoneEditorRow(
                        z,
                        matrixState.value.jurisdictions,
                        profile = profile,
                        profileRevision = profileRevision,
                        onUpdate = { updated ->
                            persist(
                                matrixState.value.copy(
                                    zones = matrixState.value.zones.map { if (it.id == updated.id) updated else it },
                                ),
                            )
                        },
                        onRemove = {
                            persist(matrixState.value.copy(zones = matrixState.value.zones.filter { it.id != z.id }))
                        },
                    )
                }
                // A new circle is tied to the first jurisdiction, with a radius of 10 miles and
                // priority 0. It starts centered on the business address, so its 0.0, 0.0
                // coordinates are saved but not edited until that switch is turned off.
                Button(
                    onClick = {
                        val defaultJ = matrixState.value.jurisdictions.first().id
                        val id = UUID.randomUUID().toString()
                        persist(
                            matrixState.value.copy(
                                zones = matrixState.value.zones + DeliveryTaxZone(
                                    id = id,
                                    label = "Delivery area",
                                    centerLatitude = 0.0,
                                    centerLongitude = 0.0,
                                    radiusMiles = 10.0,
                                    jurisdictionId = defaultJ,
                                    sortOrder = 0,
                                    centerFromBusinessAddress = true,
                                ),
                            ),
                        )
                    },
                    modifier = Modifier.align(Alignment.Start),
                ) { Text("Add circle") }
            }
        }
    }
}

// Shows a fractional rate as a percent, without decimals when it is whole.
private fun formatPct(rate: Double): String {
    // Multiplying by 100 turns the stored fraction into a percent.
    val p = rate * 100.0
    return if (p % 1.0 == 0.0) p.toInt().toString() else String.format(Locale.US, "%.2f", p)
}

/**
 * Edits one circle. Each callback copies the zone from the latest composition and hands it to
 * onUpdate, so successive edits build on the saved value once the parent recomposes.
 */
@Composable
private fun ZoneEditorRow(
    zone: DeliveryTaxZone,
    jurisdictions: List<TaxJurisdictionEntry>,
    profile: com.solsaza.logic.BusinessProfile,
    profileRevision: Int,
    onUpdate: (DeliveryTaxZone) -> Unit,
    onRemove: () -> Unit,
) {
    // The text states are keyed by zone id and revision, like the jurisdiction rows, so they
    // re-read from the zone when the row now holds a different circle or the revision changes.
    val label = remember(zone.id, profileRevision) { mutableStateOf(zone.label) }
    val lat = remember(zone.id, profileRevision) { mutableStateOf(zone.centerLatitude.toString()) }
    val lng = remember(zone.id, profileRevision) { mutableStateOf(zone.centerLongitude.toString()) }
    // Numbers start from toString, so a radius of 10.0 shows as "10.0".
    val rad = remember(zone.id, profileRevision) { mutableStateOf(zone.radiusMiles.toString()) }
    val sort = remember(zone.id, profileRevision) { mutableStateOf(zone.sortOrder.toString()) }
    // The menu's open flag is keyed only by zone id, so a revision change does not reset it.
    val expanded = remember(zone.id) { mutableStateOf(false) }
    // If the zone's jurisdictionId matches no entry, the first jurisdiction is shown. This affects
    // only what is displayed; the zone keeps its stored id until one is picked from the menu.
    val selected = jurisdictions.find { it.id == zone.jurisdictionId } ?: jurisdictions.first()

    Column(Modifier.padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IndInputDefaults.UnboxedSettingsField(
                "Label",
                label.value,
                {
                    label.value = it
                    // Label edits save on every keystroke, with no check, so an empty label is
                    // saved too.
                    onUpdate(zone.copy(label = it))
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Delete, "Remove circle", tint = MaterialTheme.colorScheme.error)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Center on business address",
                modifier = Modifier.weight(1f),
                color = graphiteText,
                fontSize = AppTextSizes.button,
            )
            // Turning this on hides the coordinate fields, but the coordinates already in the zone
            // are kept.
            Switch(
                checked = zone.centerFromBusinessAddress,
                onCheckedChange = {
                    onUpdate(zone.copy(centerFromBusinessAddress = it))
                },
            )
        }
        if (zone.centerFromBusinessAddress) {
            Text(
                text = when {
                    // The hint depends only on whether the profile street is blank. A blank street
                    // shows a warning in the error color; otherwise it explains that the address
                    // is geocoded.
                    profile.street.isBlank() ->
                        "Add a street address under Settings → Profile, or turn this off and enter latitude and longitude."
                    else ->
                        "Uses your street address from Settings → Profile. Geocoding needs a network; if it fails, turn this off and enter coordinates."
                },
                color = if (profile.street.isBlank()) {
                    MaterialTheme.colorScheme.error
                } else {
                    textDim
                },
                fontSize = AppTextSizes.button,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The coordinate fields appear only when the circle is not centered on the business
        // address.
        if (!zone.centerFromBusinessAddress) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                IndInputDefaults.UnboxedSettingsField(
                    "Center latitude",
                    lat.value,
                    { s ->
                        lat.value = s
                        // The field shows any text typed, but only text that parses as a Double
                        // reaches onUpdate. So "abc" stays on screen while the zone keeps its last
                        // valid latitude.
                        s.toDoubleOrNull()?.let { lv -> onUpdate(zone.copy(centerLatitude = lv)) }
                    },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                IndInputDefaults.UnboxedSettingsField(
                    "Center longitude",
                    lng.value,
                    { s ->
                        lng.value = s
                        // Longitude follows the same rule as latitude: unparseable text is shown
                        // but not saved.
                        s.toDoubleOrNull()?.let { lv -> onUpdate(zone.copy(centerLongitude = lv)) }
                    },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IndInputDefaults.UnboxedSettingsField(
                "Radius (mi)",
                rad.value,
                { s ->
                    if (s.isEmpty() || s.toDoubleOrNull() != null) {
                        rad.value = s
                        s.toDoubleOrNull()?.let { r -> onUpdate(zone.copy(radiusMiles = r)) }
                    }
                },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            IndInputDefaults.UnboxedSettingsField(
                "Tie-break priority",
                sort.value,
                { s ->
                    if (s.isEmpty() || s.toIntOrNull() != null) {
                        sort.value = s
                        s.toIntOrNull()?.let { v -> onUpdate(zone.copy(sortOrder = v)) }
                    }
                },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        // The Box gives the dropdown an anchor, so the menu opens at the jurisdiction field.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The field is read-only and ignores typed text; clicking it only opens the menu.
            IndInputDefaults.UnboxedSettingsField(
                label = "Jurisdiction",
                value = selected.label,
                onValueChange = {},
                readOnly = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded.value = true },
            )
            // Dismissing the menu just closes it; picking an item closes it and reassigns the zone
            // to that jurisdiction's id.
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                for (j in jurisdictions) {
                    DropdownMenuItem(
                        text = { Text(j.label) },
                        onClick = {
                            expanded.value = false
                            onUpdate(zone.copy(jurisdictionId = j.id))
                        },
                    )
                }
            }
        }
    }
}
