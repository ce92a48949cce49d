/*
 * Shows a searchable list of catalog items and a full-screen dialog for adding or editing them,
 * calling an ItemCatalogManager for every change. ItemCatalogScreen filters the manager's items by
 * the search text and renders each as an ItemCatalogCard. Deletes go through
 * SafetyActionOrchestrator rather than straight to the manager. Add and edit share
 * ItemCatalogDialog: a null item means a new entry, and the confirm callback decides whether to
 * call addItem or updateItem. Successful saves and deletes call onDataChanged, and two state
 * values (showAddItem and editingItem) decide whether the dialog is on screen.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ItemCatalogItem
import com.solsaza.logic.ItemCatalogManager
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.model.Money
import com.solsaza.logic.withValue
import com.solsaza.ui.DeleteIconButton
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SafetyActionOrchestrator
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.screens.LegalComplianceOutlinedField
import com.solsaza.ui.theme.AppTextSizes
import java.util.Locale

@Composable
fun ItemCatalogScreen(
    manager: ItemCatalogManager,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit = {},
    onDataChanged: () -> Unit
) {
    // Holds the search text; the label is empty because the field is shown with a placeholder and
    // a search icon instead.
    var searchField by remember { mutableStateOf(InputFieldState("", label = "")) }
    // The list is refetched and filtered on every recomposition using a case-insensitive substring
    // match. An empty search keeps every item, because any name contains "". For example, "pipe"
    // matches "Copper Pipe".
    val items = manager.getAllItems().filter { it.name.contains(searchField.value, ignoreCase = true) }

    // The dialog opens for a new item when showAddItem is true, or for an existing item when
    // editingItem is non-null; every close path clears both.
    var showAddItem by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<ItemCatalogItem?>(null) }

    // The first lambda does the actual delete and reports the change, and the last one builds the
    // message from the item's name. Cards call the supplied requestDelete instead of the manager,
    // so deletion only runs through this path.
    SafetyActionOrchestrator(
        { item: ItemCatalogItem ->
            manager.deleteItem(item.id)
            onDataChanged()
        },
        "Delete item?",
        { item: ItemCatalogItem ->
            "Are you sure you want to remove '${item.name}'? This cannot be undone."
        }
    ) { requestDelete ->
    Scaffold(
        topBar = {
            StandardPageTopBar(
                "Item Catalog",
                onReturnToDashboard,
                onBack,
                actions = {
                    IconButton(onClick = { showAddItem = true }) { Icon(Icons.Default.Add, null) }
                }
            )
        },
        containerColor = ArcticWhite
    ) { padding ->
        ProfessionalBackground {
            // The outer padding applies the Scaffold insets, so the content does not sit under the
            // top bar.
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Search, null, Modifier.padding(end = 8.dp), tint = cobaltPrimary)
                    // Each edit replaces the whole state object; the weight lets the field take
                    // the row's width after the icon.
                    IndInputDefaults.OutlinedInputField(
                        state = searchField,
                        onValueChange = { searchField = it },
                        placeholder = "Search services and materials…",
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                }
                // weight(1f) makes the list fill the height left under the search row and scroll
                // within it. The bottom padding keeps the last card clear of the screen edge.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // Editing only stores the tapped item, which makes the condition below open
                    // the dialog prefilled with it.
                    items(items) { item ->
                        ItemCatalogCard(item, onEdit = { editingItem = item }, onDelete = { requestDelete(item) })
                    }
                }
            }
        }
    }
    }

    // When both are set, the edit case wins, because the dialog receives editingItem.
    if (showAddItem || editingItem != null) {
        // A non-null editingItem means update: copy keeps the item's id and any fields the form
        // doesn't edit. Otherwise addItem creates a new entry. Either way the data-change callback
        // runs and the dialog closes.
        ItemCatalogDialog(item = editingItem, onDismiss = { showAddItem = false; editingItem = null },
            onConfirm = { name, price, unitCost, desc, taxable, cat ->
                if (editingItem != null) manager.updateItem(editingItem!!.copy(name = name, basePrice = price, unitCost = unitCost, description = desc, isTaxable = taxable, category = cat))
                else manager.addItem(name, price, unitCost, desc, taxable, cat)
                onDataChanged(); showAddItem = false; editingItem = null
            })
    }
}

@Composable
fun ItemCatalogCard(item: ItemCatalogItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Normalises the stored category for display, so "MATERIAL" becomes "Material". An empty
    // category stays empty because replaceFirstChar has no character to change.
    val categoryLabel = item.category.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = groupedSurface),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, cardStroke)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = categoryLabel, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, color = electricCyan)
                Text(text = item.name, fontWeight = FontWeight.Bold, color = graphiteText, fontSize = AppTextSizes.md)
                // Empty descriptions add no line, so the card stays compact.
                if (item.description.isNotEmpty()) Text(text = item.description, fontSize = AppTextSizes.button, color = textDim)
            }
            Column(horizontalAlignment = Alignment.End) {
                // basePrice is the customer price and is always shown.
                Text(text = MoneyFormat.format(item.basePrice), fontWeight = FontWeight.Black, color = graphiteText, fontSize = AppTextSizes.lg)
                // A zero cost is hidden, which matches the dialog saving a blank cost field as
                // zero.
                if (!item.unitCost.isZero()) {
                    Text(
                        text = UiCopy.ItemCatalog.catalogListCostLine(MoneyFormat.format(item.unitCost)),
                        fontSize = AppTextSizes.sm,
                        color = textDim
                    )
                }
                // Both actions are sized to 24dp so they fit under the price column without
                // widening the card.
                Row {
                    IconButton(onClick = onEdit, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Edit, null)
                    }
                    Spacer(Modifier.width(8.dp))
                    DeleteIconButton(
                        onClick = onDelete,
                        modifier = Modifier.size(24.dp),
                        iconSize = 18.dp,
                        contentDescription = "Delete item"
                    )
                }
            }
        }
    }
}

/**
 * Callers pass named arguments because body comes before title in the parameter list.
 */
@Composable
private fun CatalogItemSectionHeader(body: String, title: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold, color = cobaltPrimary)
        Spacer(Modifier.height(4.dp))
        Text(
            body,
            fontSize = AppTextSizes.button,
            color = textDim,
            lineHeight = AppTextSizes.lineSubtitle
        )
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Wraps the form fields in one bordered block with 8dp spacing between children.
 */
@Composable
private fun CatalogItemFormCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

/** Captured when the dialog opens so Cancel/scrim/back can confirm only when the user changed something. */
private data class CatalogFormBaseline(
    val name: String,
    val price: String,
    val unitCost: String,
    val desc: String,
    val taxable: Boolean,
    val category: String,
)

@Composable
fun ItemCatalogDialog(item: ItemCatalogItem?, onDismiss: () -> Unit, onConfirm: (String, Money, Money, String, Boolean, String) -> Unit) {
    /**
     * Keying on item?.id resets the field whenever the dialog targets a different item. A new item
     * keys on null.
     */
    var nameField by remember(item?.id) {
        mutableStateOf(
            InputFieldState(
                item?.name ?: "",
                label = "Item name"
            )
        )
    }
    /**
     * Prefills from the double's toString, so 40 shows as "40.0" and 12.5 as "12.5". A new item
     * starts blank.
     */
    var priceField by remember(item?.id) {
        mutableStateOf(
            InputFieldState(
                item?.basePrice?.amountAsDouble?.toString() ?: "",
                label = "Base price ($)"
            )
        )
    }
    /**
     * A zero cost is shown as blank so the optional field looks empty rather than reading "0.0".
     */
    var unitCostField by remember(item?.id) {
        mutableStateOf(
            InputFieldState(
                when {
                    item == null -> ""
                    item.unitCost.isZero() -> ""
                    else -> item.unitCost.amountAsDouble.toString()
                },
                label = "Your cost ($, optional)"
            )
        )
    }
    var descField by remember(item?.id) {
        mutableStateOf(
            InputFieldState(
                item?.description ?: "",
                label = "Short description"
            )
        )
    }
    /**
     * New items default to taxable and to the "Service" category.
     */
    var taxable by remember { mutableStateOf(item?.isTaxable ?: true) }
    var category by remember { mutableStateOf(item?.category ?: "Service") }
    /**
     * Built from the same derivations as the initial fields, so an untouched form compares equal
     * and closes without a prompt. The name is trimmed here because isDirty trims before
     * comparing.
     */
    val baseline = remember(item?.id) {
        CatalogFormBaseline(
            name = (item?.name ?: "").trim(),
            price = item?.basePrice?.amountAsDouble?.toString() ?: "",
            unitCost = when {
                item == null -> ""
                item.unitCost.isZero() -> ""
                else -> item.unitCost.amountAsDouble.toString()
            },
            desc = item?.description ?: "",
            taxable = item?.isTaxable ?: true,
            category = item?.category ?: "Service"
        )
    }
    var showDiscardConfirm by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    /**
     * The screen height in dp is used below to cap the dialog's height.
     */
    val screenH = LocalConfiguration.current.screenHeightDp

    /**
     * Name, price and cost are compared after trimming, but the description is compared raw. A
     * trailing space typed after the name therefore does not count as a change, while one after
     * the description does.
     */
    fun isDirty(): Boolean {
        return nameField.value.trim() != baseline.name ||
            priceField.value.trim() != baseline.price ||
            unitCostField.value.trim() != baseline.unitCost ||
            descField.value != baseline.desc ||
            taxable != baseline.taxable ||
            category != baseline.category
    }

    /**
     * Shared by the close icon and by the scrim or back press (through onDismissRequest), so every
     * close path asks first when there are unsaved edits.
     */
    val tryClose: () -> Unit = {
        if (isDirty()) {
            showDiscardConfirm = true
        } else {
            onDismiss()
        }
    }

    /**
     * Empty or unparseable cost text saves as 0.0; nothing is saved while the name is blank or the
     * price is empty. The name is
     * trimmed and title-cased only here, at save time. This lambda doesn't close the dialog; in
     * ItemCatalogScreen the onConfirm handler clears showAddItem and editingItem.
     */
    val runConfirm = {
        val price = priceField.value.toDoubleOrNull()
        val uc = unitCostField.value.toDoubleOrNull() ?: 0.0
        if (nameField.value.isNotBlank() && price != null) {
            // Price is passed through Money.fromDouble as parsed. The description is passed
            // untrimmed, and category and taxable are passed exactly as selected.
            onConfirm(
                ProfileTextFormat.titleCaseWords(nameField.value.trim()),
                Money.fromDouble(price),
                Money.fromDouble(uc),
                descField.value,
                taxable,
                category
            )
        }
    }

    /**
     * Turning off the platform default width lets the Surface's 0.92 width fraction decide how
     * wide the dialog is.
     */
    Dialog(
        onDismissRequest = tryClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The height cap is 88% of the screen; on an 800dp screen the maximum is 704dp. imePadding
        // shrinks the surface when the keyboard opens.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = (screenH * 0.88f).dp)
                .imePadding(),
            shape = RoundedCornerShape(16.dp),
            color = cardElevated,
            tonalElevation = 3.dp,
            border = BorderStroke(1.dp, cardStroke)
        ) {
            // Scrolling the column keeps every field reachable when the cap or the keyboard leaves
            // too little room.
            Column(
                modifier = Modifier
                    .verticalScroll(scroll)
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // runConfirm does nothing when the name is blank or the price is empty, so
                    // tapping the check then leaves the dialog open and unchanged.
                    IconButton(onClick = runConfirm) {
                        Icon(Icons.Default.Check, null)
                    }
                    IconButton(onClick = tryClose) {
                        Icon(Icons.Default.Close, null)
                    }
                }
                // The title and guidance switch on whether an item was passed in.
                CatalogItemSectionHeader(
                    title = if (item == null) "New catalog item" else "Edit item",
                    body = if (item == null) {
                        "Save services and materials you reuse on quotes. Item name and base price are required."
                    } else {
                        "Update how this line appears when you Quick Pick it onto a quote."
                    }
                )
                CatalogItemFormCard {
                    // Only the first character is uppercased on each edit and the rest is kept as
                    // typed, so "water heater" becomes "Water heater". The full title-casing
                    // happens at save time.
                    LegalComplianceOutlinedField(
                        outlineLabel = nameField.label,
                        value = nameField.value,
                        true,
                        onValueChange = { raw ->
                            val t = if (raw.isNotEmpty()) {
                                raw.first().uppercase() + raw.substring(1)
                            } else {
                                raw
                            }
                            nameField = nameField.withValue(t)
                        },
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "e.g. Water heater install",
                        capitalization = KeyboardCapitalization.Words,
                        singleLine = true,
                        maxLines = 1
                    )
                    // An edit is kept only if it is empty or parses as a Double; otherwise the
                    // previous value stays. For example, typing "12a" is ignored, while "12.5" is
                    // accepted.
                    LegalComplianceOutlinedField(
                        outlineLabel = priceField.label,
                        value = priceField.value,
                        true,
                        onValueChange = { t ->
                            if (t.isEmpty() || t.toDoubleOrNull() != null) {
                                priceField = priceField.withValue(t)
                            }
                        },
                        keyboardType = KeyboardType.Decimal,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Customer price per unit",
                        singleLine = true,
                        maxLines = 1
                    )
                    // Uses the same parse-or-empty rule as the price field. Leaving this field
                    // empty later saves the cost as 0.0.
                    LegalComplianceOutlinedField(
                        outlineLabel = unitCostField.label,
                        value = unitCostField.value,
                        true,
                        onValueChange = { t ->
                            if (t.isEmpty() || t.toDoubleOrNull() != null) {
                                unitCostField = unitCostField.withValue(t)
                            }
                        },
                        keyboardType = KeyboardType.Decimal,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Your cost per unit (optional)",
                        singleLine = true,
                        maxLines = 1
                    )
                    // Static help text explaining that the cost is only for margin.
                    Text(
                        "Optional: your cost per unit for margin on quotes. It is not added to what the customer pays and does not create an expense—enter real purchases under Expenses when you purchase.",
                        fontSize = AppTextSizes.sm,
                        color = textDim
                    )
                    // Toggling the box changes taxable, which isDirty compares against the
                    // baseline.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = taxable,
                            onCheckedChange = { taxable = it },
                            colors = com.solsaza.ui.SolsaZaFormCheckboxColors()
                        )
                        Text("Charge sales tax", color = graphiteText, fontSize = AppTextSizes.button)
                    }
                    Text("Category", fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold, color = cobaltPrimary)
                    // A chip is selected only when the category equals its label exactly. An
                    // existing item with any other category shows no selected chip and keeps its
                    // value until a chip is tapped.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        listOf("Service", "Material", "Labor").forEach { cat ->
                            FilterChip(
                                selected = category == cat,
                                onClick = { category = cat },
                                label = { Text(cat) },
                                colors = FilterChipDefaults.filterChipColors(
                                    labelColor = graphiteText,
                                    selectedContainerColor = cobaltPrimary,
                                    selectedLabelColor = solsaZaStandardBrandWhite,
                                    selectedLeadingIconColor = solsaZaStandardBrandWhite
                                )
                            )
                        }
                    }
                    // Uses the same first-character capitalisation as the name field, but allows
                    // two to six lines.
                    LegalComplianceOutlinedField(
                        outlineLabel = descField.label,
                        value = descField.value,
                        true,
                        onValueChange = { raw ->
                            val t = if (raw.isNotEmpty()) {
                                raw.first().uppercase() + raw.substring(1)
                            } else {
                                raw
                            }
                            descField = descField.withValue(t)
                        },
                        keyboardType = KeyboardType.Text,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Optional note on quotes for this line",
                        capitalization = KeyboardCapitalization.Sentences,
                        singleLine = false,
                        minLines = 2,
                        maxLines = 6
                    )
                }
            }
        }
    }

    /**
     * Shown only from tryClose when isDirty is true, on top of the open dialog.
     */
    if (showDiscardConfirm) {
        // Discard hides this prompt and runs onDismiss, which closes the form without saving. Keep
        // editing and an outside tap only hide the prompt and leave the form's values as they
        // were.
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDiscardConfirm = false
                        onDismiss()
                    },
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) { Text("Discard") }
            },
            dismissButton = {
                Button(
                    onClick = { showDiscardConfirm = false },
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) { Text("Keep editing") }
            },
            title = { Text("Discard changes?") },
            text = { Text("Your edits to this item will be lost.") }
        )
    }
}
