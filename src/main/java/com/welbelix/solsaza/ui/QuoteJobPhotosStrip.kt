/*
 * Shows the photos linked to one quote as a horizontal strip, using the references in the client
 * passed in and filtered by quote id. The add button opens the system picker for up to 50 images.
 * Each image goes through JobPhotoStorage.ingestFromUri, and the longer list is saved with
 * ClientManager.updateClient. Removing a photo first passes through SafetyActionOrchestrator's
 * confirm step, then deletes the stored file and saves the list without that reference. After a
 * successful save, onClientUpdated is called; the strip only reflects the change once the caller
 * passes a client with the new list.
 */
package com.welbelix.solsaza.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.JobPhotoStorage
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.JobPhotoRef
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.SafetyActionOrchestrator
import com.solsaza.ui.cardStroke
import com.solsaza.ui.SafetyRedColor
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Upper bound on how many images one picker session may return, passed to PickMultipleVisualMedia.
 */
private const val JOB_PHOTO_PICK_MAX_ITEMS = 50

/**
 * Thumbnails and an add button for photos linked to one quote. Hidden unless the job photos feature
 * is enabled. Tap a thumbnail to open it in a viewer; remove deletes the stored file and its reference.
 */
@Composable
fun QuoteJobPhotosStrip(
    client: BusinessClient,
    quoteId: String,
    onClientUpdated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the flag is off this returns before any remember or launcher call, so nothing here is
    // composed or kept.
    if (!FeatureManager.isFeatureEnabled(P9Feature.TODAY_AND_JOB_PHOTOS)) return
    val ctx = LocalContext.current
    // Keyed on the jobPhotos list itself, so any new client copy with a changed list recomputes
    // the filter; refs keep the order stored in client.jobPhotos.
    val refs = remember(client.id, client.jobPhotos, quoteId) {
        client.jobPhotos.filter { it.linkedQuoteId == quoteId }
    }
    // Quote the picker was opened for; cleared once the result arrives.
    var pendingQuoteId by rememberSaveable { mutableStateOf<String?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    // Each returned URI is ingested in turn; successes are appended to a local copy of the list,
    // while failures only set flags for the single toast shown afterwards.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = JOB_PHOTO_PICK_MAX_ITEMS)
    ) { uris ->
        val qid = pendingQuoteId ?: return@rememberLauncherForActivityResult
        pendingQuoteId = null
        // An empty URI list means nothing was picked, so no save and no toast.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        var list = client.jobPhotos
        var firstTooLarge = false
        var anyUnreadable = false
        for (uri in uris) {
            // Example: picking three images that come back Ok, TooLarge and Unreadable gives a
            // list one item longer with both flags set.
            when (val r = JobPhotoStorage.ingestFromUri(ctx, client.id, uri, qid)) {
                is JobPhotoStorage.JobPhotoIngestResult.Ok -> list = list + r.ref
                JobPhotoStorage.JobPhotoIngestResult.TooLarge -> firstTooLarge = true
                JobPhotoStorage.JobPhotoIngestResult.Unreadable -> anyUnreadable = true
            }
        }
        // Structural list equality: if no image came back Ok, the list is unchanged and no save
        // happens.
        if (list != client.jobPhotos) {
            // updateClient returns an error message to show, or null when the save worked.
            val err = ClientManager.updateClient(client.copy(jobPhotos = list))
            if (err != null) {
                Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
            } else {
                onClientUpdated()
            }
        }
        when {
            // Only one toast is shown, and too-large takes precedence, so in the three-image
            // example only the size message appears.
            firstTooLarge ->
                Toast.makeText(
                    ctx,
                    "That photo is too large. Use images under 8 MB each.",
                    Toast.LENGTH_LONG,
                ).show()
            anyUnreadable ->
                Toast.makeText(
                    ctx,
                    "Could not read that photo. Try a different JPG or PNG.",
                    Toast.LENGTH_LONG,
                ).show()
            else -> Unit
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The quote id is recorded before launching so the result callback knows which quote
            // the picked images belong to.
            Button(
                onClick = {
                    pendingQuoteId = quoteId
                    pickLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                colors = SolsaZaFilledPrimaryButtonColors()
            ) { Text("+ Add before/after photos") }
            // showHelp uses plain remember, so an open help sheet is not restored after
            // recreation, unlike pendingQuoteId.
            if (showHelp) {
                SolsaZaHelpSheetDialog(
                    onDismissRequest = { showHelp = false },
                    title = "Before / after pictures (for this quote)",
                    body =
                        "Saved on this device for this quote only (max 8 MB per photo) — not included in email, text, or PDF quotes. " +
                            "Share a photo yourself if you want the customer to see it.",
                    onConfirm = { showHelp = false },
                )
            }
            SolsaZaHelpIconButton(
                contentDescription = "Help: job photos on quotes",
                onClick = { showHelp = true },
            )
        }
        if (refs.isEmpty()) {
            Text("No photos for this quote yet.", color = textDim, fontSize = AppTextSizes.sm)
        } else {
            // Thumbnails hand their ref to requestRemove; onConfirm then deletes the stored file
            // first, and after that saves the client without any ref of that id.
            SafetyActionOrchestrator<JobPhotoRef>(
                onConfirm = { ref ->
                    JobPhotoStorage.deleteFile(ctx, client.id, ref)
                    val newList = client.jobPhotos.filter { it.id != ref.id }
                    val delErr = ClientManager.updateClient(client.copy(jobPhotos = newList))
                    if (delErr != null) {
                        // The message from updateClient is shown as is; onClientUpdated is not
                        // called in this case.
                        Toast.makeText(ctx, delErr, Toast.LENGTH_LONG).show()
                    } else {
                        onClientUpdated()
                    }
                },
                confirmTitle = "Delete photo?",
                confirmMessage = { "Are you sure you want to permanently delete this photo?" },
            ) { requestRemove ->
                LazyRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by ref id keeps each thumbnail's remembered file and bitmap attached
                    // to the right photo when others are removed.
                    items(refs, key = { it.id }) { ref ->
                        QuoteJobPhotoThumbnail(
                            clientId = client.id,
                            ref = ref,
                            onRemove = { requestRemove(ref) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun QuoteJobPhotoThumbnail(
    clientId: String,
    ref: JobPhotoRef,
    onRemove: () -> Unit,
) {
    val ctx = LocalContext.current
    // The file path is resolved once per ref id and client id, not on every recomposition.
    val file = remember(ref.id, clientId) {
        JobPhotoStorage.fileFor(ctx, clientId, ref)
    }
    // Uses the shared cache first and decodes only on a miss; only successful decodes are cached,
    // so a file that failed to decode is tried again whenever this key is remembered anew.
    val bmp = remember(file.absolutePath) {
        JobPhotoThumbnailCache.get(file.absolutePath) ?: run {
            val decoded = JobPhotoStorage.decodeJobPhotoThumbnail(file.absolutePath)
            if (decoded != null) JobPhotoThumbnailCache.put(file.absolutePath, decoded)
            decoded
        }
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(cardStroke)
                .clickable {
                    // openWithViewer reports false when it could not open the photo, and only then
                    // is the short toast shown.
                    if (!JobPhotoStorage.openWithViewer(ctx, clientId, ref)) {
                        Toast.makeText(ctx, "Open photo", Toast.LENGTH_SHORT).show()
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // A null bitmap means decoding failed, so a placeholder icon fills the box instead.
            if (bmp != null) {
                Image(
                    bmp.asImageBitmap(),
                    contentDescription = "Open photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    Icons.Default.AddPhotoAlternate,
                    null,
                    tint = textDim,
                )
            }
        }
        // onRemove only forwards the ref to the confirm step; nothing is deleted from this button
        // directly.
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .padding(top = 4.dp)
                .size(32.dp)
        ) {
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete photo",
                tint = SafetyRedColor,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
