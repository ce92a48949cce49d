package com.welbelix.solsaza

import android.webkit.MimeTypeMap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.DeleteIconButton
import com.solsaza.ui.theme.AppTextSizes
import java.io.File

// Draws one row for a file in the list, with its name, size (in KB) and
// restore, share and delete actions.
@Composable
fun FileRow(file: File, onShare: () -> Unit, onRestore: () -> Unit, onDelete: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cardElevated, border = BorderStroke(1.dp, cardStroke)) {
        Row(modifier = Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = cobaltPrimary)
            Spacer(Modifier.width(15.dp))
            // Weight 1 gives the text column all width left after the icons, so the three action
            // buttons keep their size and stay at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(file.name, color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                // Integer division rounds down, so 2560 bytes shows "2 KB" and anything under 1024
                // bytes shows "0 KB". A missing file reads as 0 bytes.
                Text("${file.length() / 1024} KB", color = textDim, fontSize = AppTextSizes.button)
            }
            IconButton(onClick = onRestore) { RestoreIcon() }
            IconButton(onClick = onShare) { ShareIcon() }
            DeleteIconButton(onClick = onDelete, tint = Color(0xFFEF4444).copy(0.7f), contentDescription = "Delete file (hold)")
        }
    }
}

// Returns the MIME type for the file's extension, or "*/*" when it is unknown.
fun getMimeType(file: File): String {
    // Only the part after the last dot is used, so "backup.tar.gz" is looked up as "gz".
    val ext = file.extension
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
}
