package com.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.solsaza.ui.theme.AppTextSizes

object SolsaZaButtons {
    /** Hauteur commune des boutons principaux. */
    val primaryButtonHeight: Dp = 40.dp

    /**
     * The same 10 dp radius on all four corners.
     */
    val primaryShape: RoundedCornerShape = RoundedCornerShape(10.dp)
}

/**
 * 78ops : Classic Blue — CTA : fond = bleu d'action, texte = blanc de marque.
 * `compose.material3.Button` + couleurs via `ButtonDefaults.buttonColors` (M3).
 */
@Composable
fun SolsaZaClassicBlueCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillMaxWidth: Boolean = false,
    fontSize: TextUnit = AppTextSizes.sm,
    minHeight: Dp = SolsaZaButtons.primaryButtonHeight,
) {
    // Disabled alphas here (fill 38%, text 55%) differ from the cobalt palette, and minHeight can
    // be lowered or raised per call.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minHeight = minHeight),
        enabled = enabled,
        shape = SolsaZaButtons.primaryShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = solsaZaClassicActionBlue,
            contentColor = solsaZaStandardBrandWhite,
            disabledContainerColor = solsaZaClassicActionBlue.copy(alpha = 0.38f),
            disabledContentColor = solsaZaStandardBrandWhite.copy(alpha = 0.55f),
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Couleurs **standard** pour tout bouton à vocation **primaire** (validation / action d'entrée),
 * quel que soit le **libellé** (« Valider overlay », « Enregistrer », « Continuer », etc.) :
 *
 * - Même fond selon l'état : `cobalt` au repos,
 *   teinte atténuée quand le bouton est désactivé ;
 * - Formes : [SolsaZaButtons.primaryShape] ;
 * - Hauteur min tactile : [SolsaZaButtons.primaryButtonHeight].
 *
 * À câbler sur tout `androidx.compose.material3.Button` jouant un rôle primaire en posant
 * `colors = SolsaZaFilledPrimaryButtonColors()`, `shape = SolsaZaButtons.primaryShape` et
 * `modifier = Modifier.defaultMinSize(minHeight = SolsaZaButtons.primaryButtonHeight)`.
 */
@Composable
fun SolsaZaFilledPrimaryButtonColors(): ButtonColors {
    // Disabled content is tinted with the action color at 35% instead of the white used when
    // enabled, so the label stays cobalt over the 10% fill.
    val action = cobaltPrimary
    return ButtonDefaults.buttonColors(
        containerColor = action,
        contentColor = solsaZaStandardBrandWhite,
        disabledContainerColor = action.copy(alpha = 0.1f),
        disabledContentColor = action.copy(alpha = 0.35f),
    )
}

/**
 * Border visible **uniquement** quand le bouton est désactivé, pour qu'il garde une empreinte
 * claire (remplacé par `null` dès que le bouton redevient cliquable, où la couleur de
 * remplissage suffit à signaler l'action).
 */
@Composable
fun SolsaZaPrimaryCtaBorder(enabled: Boolean): BorderStroke? =
    if (enabled) null else BorderStroke(1.dp, cobaltPrimary.copy(alpha = 0.35f))

/**
 * CTA primaire d'une `AlertDialog` : adopte le style standard SolsaZa (cobalt +
 * blanc, [SolsaZaButtons.primaryShape], [SolsaZaButtons.primaryButtonHeight]).
 */
@Composable
fun SolsaZaDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = SolsaZaPrimaryFilledButton(
    onClick = onClick,
    modifier = modifier,
) {
    // Uses AppTextSizes.button rather than the sm default of SolsaZaClassicBlueCta.
    Text(text, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
}

/**
 * CTA secondaire d'une `AlertDialog` (ex. « Annuler ») : alignée sur
 * [SolsaZaPrimaryOutlinedButton] (cobalt outline + hauteur & shape standard).
 */
@Composable
fun SolsaZaDialogNeutralButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = SolsaZaPrimaryOutlinedButton(
    onClick = onClick,
    modifier = modifier,
) {
    Text(text, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
}

/** CTA « danger » de dialogue (suppression, quitter, etc.) — couleurs [SolsaZaFilledPrimaryButtonColors]. */
@Composable
fun SolsaZaDialogDangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the other primary buttons, no primaryShape or primaryButtonHeight minimum is set
    // here, so Material's own shape and minimum size apply. With no enabled parameter, the button
    // is always enabled.
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = SolsaZaFilledPrimaryButtonColors(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The explicit white on Text overrides the content color from the button colors, so the
        // label stays white in every state.
        Text(text, color = solsaZaStandardBrandWhite, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * CTA primaire **plein** standard 78ops : un cobalt uniforme quel que soit le libellé.
 * La teinte peut être redéfinie via [containerColor] / [contentColor] pour casser l'uniformité
 * cobalt dans des cas exceptionnels, sinon toujours le standard.
 */
@Composable
fun SolsaZaPrimaryFilledButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillMaxWidth: Boolean = false,
    shape: Shape = SolsaZaButtons.primaryShape,
    containerColor: Color? = null,
    contentColor: Color? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Null selects the standard cobalt. Any non-null value is compared with the standard colors
    // below before the palette is chosen.
    val container = containerColor ?: cobaltPrimary
    val contentTint = contentColor ?: solsaZaStandardBrandWhite
    // Passing cobaltPrimary and the brand white explicitly still counts as standard, so the result
    // matches leaving both colors null. Any other pair skips the shared palette and the disabled
    // border.
    val standardCobalt = container == cobaltPrimary && contentTint == solsaZaStandardBrandWhite
    
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minHeight = SolsaZaButtons.primaryButtonHeight),
        enabled = enabled,
        shape = shape,
        colors = if (standardCobalt) {
            // The standard disabled fill is only 10% cobalt, which is why the disabled state also
            // gets the 1 dp border from SolsaZaPrimaryCtaBorder.
            SolsaZaFilledPrimaryButtonColors()
        } else {
            // Custom tints fade by fixed alphas when disabled (fill 35%, content 45%) and never
            // get a border, even if the custom fill is nearly transparent.
            ButtonDefaults.buttonColors(
                containerColor = container,
                contentColor = contentTint,
                disabledContainerColor = container.copy(alpha = 0.35f),
                disabledContentColor = contentTint.copy(alpha = 0.45f),
            )
        },
        border = if (standardCobalt) SolsaZaPrimaryCtaBorder(enabled) else null,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        content = content,
    )
}

/**
 * CTA primaire **contour cobalt** standard 78ops, pour les actions secondaires qui doivent rester
 * distinguables d'un bouton neutre.
 * Réutilise la même hauteur / shape standard que [SolsaZaPrimaryFilledButton].
 */
@Composable
fun SolsaZaPrimaryOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillMaxWidth: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier
        .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
        .defaultMinSize(minHeight = SolsaZaButtons.primaryButtonHeight),
    enabled = enabled,
    shape = SolsaZaButtons.primaryShape,
    colors = ButtonDefaults.buttonColors(
        containerColor = cobaltPrimary.copy(alpha = 0.10f),
        contentColor = cobaltPrimary,
        disabledContainerColor = cobaltPrimary.copy(alpha = 0.05f),
        disabledContentColor = cobaltPrimary.copy(alpha = 0.35f),
    ),
    border = BorderStroke(1.dp, if (enabled) cobaltPrimary else cobaltPrimary.copy(alpha = 0.35f)),
    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    content = content,
)
