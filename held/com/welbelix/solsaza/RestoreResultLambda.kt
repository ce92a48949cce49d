/*
 * Bundles a restore's context, completion callback, environment, Compose state holders, progress
 * counter and pending file into a function object, so that each RestoreResult it receives is
 * forwarded with all of them to performRestoreFromPendingImplLambda100.
 */
package com.welbelix.solsaza

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solsaza.logic.core.RestoreResult
import com.solsaza.ui.PlatformEnvironment
import java.io.File

internal class RestoreResultLambda(
    private val context: Context,
    private val onDone: () -> Unit,
    private val environment: PlatformEnvironment,
    private val busy: MutableState<*>,
    private val message: MutableState<*>,
    private val resultText: MutableState<*>,
    private val pendingFile: File,
    private val status: MutableState<*>,
    private val progress: MutableIntState,
) : (RestoreResult) -> Unit {
    override fun invoke(result: RestoreResult) {
        // Arguments must stay in that function's parameter order, with the result last.
        performRestoreFromPendingImplLambda100(context, onDone, environment, busy, message, resultText, pendingFile, status, progress, result)
    }
}
