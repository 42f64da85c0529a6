/*
 * Runs the FIT import screen: it exposes UI state as read-only StateFlows, reads a picked document
 * into memory on the IO dispatcher, and hands it to FitImportStore. Upload, coordinate-conversion
 * and delete work is launched in the supplied scope. The reading flag and store.busy act together
 * as one gate: while either is set, new reads, uploads and mutations are refused. Upload
 * preconditions are checked against the latest AppState snapshot. open() raises pickerRequested,
 * and it stays raised until pickerOpened() clears it.
 */
package com.dorsator.vabridge.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.dorsator.vabridge.core.AppState
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.StravaConnectionState
import com.dorsator.vabridge.data.FitImportStore
import com.dorsator.vabridge.services.StravaService
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FitImportController(
    private val context: Context,
    private val service: StravaService,
    private val appState: StateFlow<AppState>,
    private val scope: CoroutineScope
) {
    /**
     * Imports are kept under the app's private files directory in a FITImports folder.
     */
    val store = FitImportStore(File(context.filesDir, "FITImports"), service)

    private val _visible = MutableStateFlow(false)
    val visible = _visible.asStateFlow()
    private val _selectedTaskID = MutableStateFlow<String?>(null)
    val selectedTaskID = _selectedTaskID.asStateFlow()
    private val _reading = MutableStateFlow(false)
    val reading = _reading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    private val _pickerRequested = MutableStateFlow(false)
    val pickerRequested = _pickerRequested.asStateFlow()

    fun open() {
        _visible.value = true
        _selectedTaskID.value = null
        // Opening clears any previous selection, so a fresh import starts with nothing selected.
        _pickerRequested.value = true
    }

    fun pickerOpened() {
        _pickerRequested.value = false
    }

    fun close() {
        _visible.value = false
    }

    fun select(id: String?) {
        _selectedTaskID.value = id
    }

    fun dismissError() {
        _error.value = null
    }

    fun showError(message: String) {
        _error.value = message
    }

    fun receive(uri: Uri) {
        // The sheet is made visible before the gate check, so a rejection message has a place to
        // appear.
        _visible.value = true
        if (_reading.value || store.busy.value) {
            _error.value = text("请等待当前操作完成后重新选择文件。", "Wait for the current operation to finish, then choose the file again.")
            return
        }
        // The flag is set synchronously before launching, so a second receive() call made right
        // away is already refused.
        _reading.value = true
        scope.launch {
            try {
                // Both the document read and store.receive run off the main thread. Only the
                // resulting task id is published afterwards.
                val task = withContext(Dispatchers.IO) {
                    val (name, bytes) = readDocument(uri)
                    store.receive(name, bytes)
                }
                _selectedTaskID.value = task.id
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _error.value = error.message ?: text("无法读取 FIT 文件。", "Unable to read the FIT file.")
            } finally {
                // Clearing here releases the gate on success, failure and cancellation alike.
                _reading.value = false
            }
        }
    }

    /**
     * The Job is returned so a caller can join or cancel the upload.
     */
    fun upload(id: String, allowResubmit: Boolean = false): Job = scope.launch {
        perform(id, allowResubmit)
    }

    suspend fun perform(id: String, allowResubmit: Boolean = false) {
        // When gated, perform returns without setting an error, so the call is silently dropped.
        if (_reading.value || store.busy.value) return
        try {
            if (!appState.value.legalTermsAccepted) throw IllegalStateException(text("请先同意服务条款。", "Please accept the terms first."))
            if (appState.value.stravaAuthState.connectionState != StravaConnectionState.Connected) {
                throw IllegalStateException(text("请先连接 Strava。", "Connect Strava first."))
            }
            // After the refresh call, AppState is read again rather than reusing the earlier
            // athlete ID.
            if (appState.value.stravaAuthState.athleteID.isNullOrBlank()) service.refreshVersionRequirement()
            val account = appState.value.stravaAuthState.athleteID
            if (account.isNullOrBlank()) {
                throw IllegalStateException(text("无法确认目标账户，请重新连接 Strava。", "Unable to identify the target account. Reconnect Strava."))
            }
            // The account resolved above is passed through, so the store receives a non-blank
            // target account.
            withContext(Dispatchers.IO) { store.perform(id, account, allowResubmit) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _error.value = error.message ?: text("上传失败，请重试。", "Upload failed. Please try again.")
        }
    }

    fun convert(id: String, enabled: Boolean) {
        mutate { store.setConvertCoordinates(id, enabled) }
    }

    fun delete(id: String) {
        mutate {
            store.remove(id)
            // The selection is cleared only after remove returns without throwing.
            if (_selectedTaskID.value == id) _selectedTaskID.value = null
        }
    }

    /**
     * The gate is checked only when the action is launched; the action itself runs on the IO
     * dispatcher.
     */
    private fun mutate(action: suspend () -> Unit) {
        if (_reading.value || store.busy.value) return
        scope.launch {
            try { withContext(Dispatchers.IO) { action() } }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { _error.value = error.message }
        }
    }

    private fun readDocument(uri: Uri): Pair<String, ByteArray> {
        // Only local content and file URIs are accepted; any other scheme is rejected before the
        // resolver is touched.
        if (uri.scheme != "content" && uri.scheme != "file") throw IllegalArgumentException(text("请选择本地 FIT 文件。", "Choose a local FIT file."))
        val resolver = context.contentResolver
        var displayName: String? = null

        if (uri.scheme == "content") {
            // For content URIs, the provider's reported size lets an oversized file be rejected
            // before any bytes are read.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null

                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > MAX_BYTES) {
                        throw IllegalArgumentException(text("文件超过 50 MB，请选择较小的活动文件。", "The file exceeds 50 MB. Choose a smaller activity file."))
                    }
                }
            }
        }

        val rawName = displayName ?: uri.lastPathSegment ?: ""
        // Any leading path is stripped for either separator. For example, "dir\\run.FIT" becomes
        // "run.FIT", which passes because the suffix check ignores case.
        val name = rawName.substringAfterLast('/').substringAfterLast('\\')
        if (!name.endsWith(".fit", ignoreCase = true)) {
            throw IllegalArgumentException(text("请选择 .fit 活动文件。", "Choose a .fit activity file."))
        }

        val input = resolver.openInputStream(uri)
            ?: throw IllegalStateException(text("无法打开文件，请重新选择。", "Unable to open the file. Choose it again."))
        val bytes = input.use { stream ->
            val output = ByteArrayOutputStream()
            // The file is copied in 32 KiB chunks.
            val buffer = ByteArray(32 * 1024)
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                // The limit is checked before each write, and the size is widened to Long first. A
                // file of exactly 52,428,800 bytes is accepted, and one more byte is rejected.
                if (output.size().toLong() + count > MAX_BYTES) {
                    throw IllegalArgumentException(text("文件超过 50 MB，请选择较小的活动文件。", "The file exceeds 50 MB. Choose a smaller activity file."))
                }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        return name to bytes
    }

    /**
     * The language preference is read on every call, so messages follow a preference change
     * immediately.
     */
    private fun text(zh: String, en: String): String =
        L10n.text(L10n.resolve(appState.value.languagePreference), zh, en)

    private companion object {
        // This is 50 MiB, or 52,428,800 bytes, shared by the reported-size check and the streaming
        // check.
        const val MAX_BYTES = 50L * 1024 * 1024
    }
}
