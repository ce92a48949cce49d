package com.welbelix.solsaza.platform

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * SAF save dialog for a `.zip` file. We add [DocumentsContract.EXTRA_INITIAL_URI] pointing at the
 * primary Documents folder as a best-effort navigation hint.
 */
class CreateZipDocumentWithDocumentsHint :
    ActivityResultContracts.CreateDocument("application/zip") {
    override fun createIntent(context: Context, input: String): Intent {
        val intent = super.createIntent(context, input)
        // If building the hint fails, the plain save intent is still returned. EXTRA_INITIAL_URI
        // is only a hint the picker may ignore.
        runCatching {
            // "primary:Documents" is the external storage provider's document ID for Documents on
            // the primary volume.
            val primaryDocumentsEntry =
                DocumentsContract.buildDocumentUri(
                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY,
                    "primary:Documents",
                )
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, primaryDocumentsEntry)
        }
        return intent
    }

    private companion object {
        const val EXTERNAL_STORAGE_PROVIDER_AUTHORITY =
            "com.android.externalstorage.documents"
    }
}
