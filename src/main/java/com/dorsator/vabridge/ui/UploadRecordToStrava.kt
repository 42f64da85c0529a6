/*
 * Runs the Strava upload for one activity record as a view-model extension, so the sync list shows
 * progress before the network call and ends with one result item.
 */
package com.dorsator.vabridge.ui

import com.dorsator.vabridge.core.ActivityRecord
import com.dorsator.vabridge.core.L10n
import com.dorsator.vabridge.core.SyncResultItem
import com.dorsator.vabridge.core.SyncStatus
import java.util.concurrent.CancellationException

/**
 * 将记录标记为上传中并上传到 Strava；上传出错时返回失败结果，取消则继续抛出。
 */
suspend fun VaBridgeViewModel.uploadRecordToStrava(
    record: ActivityRecord,
    accountID: String,
): SyncResultItem {
    val recordId = record.id
    updateSyncResult(recordId) {
        it.copy(
            status = SyncStatus.Uploading,
            message = L10n.text(language.value, "正在准备上传文件并同步到 Strava。", "Preparing upload file and syncing to Strava."),
        )
    }
    return try {
        // Receipts from the service replace this record's sync entry through the adapter, while
        // the returned item is the final result.
        services.strava.upload(
            activity = record,
            onReceipt = ReplaceSyncResultReference(this),
        )
    } catch (error: CancellationException) {
        // This catch must come before the Exception catch, otherwise cancellation would become a
        // Failed item.
        throw error
    } catch (error: Exception) {
        // A null or blank error message falls back to the localized default text.
        SyncResultItem(
            activity = record,
            status = SyncStatus.Failed,
            message = error.message?.takeIf { it.isNotBlank() }
                ?: L10n.text(language.value, "上传到 Strava 失败。", "Upload to Strava failed."),
            targetAccountID = accountID,
        )
    }
}
