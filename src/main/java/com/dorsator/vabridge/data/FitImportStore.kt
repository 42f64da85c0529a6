/*
 * Keeps a persisted list of imported FIT activity files and drives each one through checks,
 * optional coordinate repair, submission to the upload service and later status polling. Each
 * task's bytes live in "<id>.fit" inside the directory, and the task list is a JSON manifest.
 * Every change goes through persist, which writes the manifest to disk before publishing the list
 * on the tasks flow. Public operations run on the IO dispatcher, one at a time, and all of them
 * refuse to run once loading the manifest has failed.
 */
package com.dorsator.vabridge.data

import com.dorsator.vabridge.core.GPSCoordinateTransformMode
import com.dorsator.vabridge.services.FitCoordinateTransform
import com.dorsator.vabridge.services.FitImportInspector
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class FitImportStore(
    private val directory: File,
    private val service: FitImportService,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val manifest = File(directory, "tasks.json")
    private val mutableTasks = MutableStateFlow<List<FitImportTask>>(emptyList())
    private val mutableBusy = MutableStateFlow(false)
    private val mutex = Mutex()

    val tasks: StateFlow<List<FitImportTask>> = mutableTasks.asStateFlow()
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()
    /**
     * Set only during init. Once set, every operation throws, so an unreadable manifest is never
     * overwritten by persist.
     */
    private var loadFailure: Exception? = null

    init {
        try {
            if (!directory.isDirectory && !directory.mkdirs()) {
                error("无法创建导入目录")
            }
            if (manifest.exists()) {
                // A corrupt manifest, or any record whose id is not a UUID, aborts the whole load
                // rather than dropping records. Ids name the stored files.
                val loaded = json.decodeFromString(ListSerializer(FitImportTask.serializer()), manifest.readText())
                    .map { task ->
                        if (runCatching { UUID.fromString(task.id) }.isFailure) {
                            throw IllegalArgumentException("导入记录编号无效")
                        }
                        // A submission interrupted by process death has an unknown outcome.
                        if (task.status == FitImportStatus.Submitting) {
                            task.copy(status = FitImportStatus.Uncertain, message = UNCERTAIN_ERROR)
                        } else {
                            task
                        }
                    }
                // Rewrites the manifest so the Submitting to Uncertain change survives another
                // restart. It also publishes the loaded list.
                persist(loaded)
            }
        } catch (exception: Exception) {
            loadFailure = exception
        }
    }

    /**
     * The limit is 52,428,800 bytes, so a file of exactly that size is accepted. Any directory
     * part is stripped, so "a/b\run.fit" becomes "run.fit". If inspect throws, nothing has been
     * written yet.
     */
    suspend fun receive(fileName: String, bytes: ByteArray): FitImportTask = operation {
        require(fileName.endsWith(".fit", ignoreCase = true)) { "请选择 .fit 活动文件。" }
        require(bytes.size <= MAX_FILE_BYTES) { "文件超过 50 MB，请选择较小的活动文件。" }
        val task = FitImportTask(
            fileName = fileName.substringAfterLast('/').substringAfterLast('\\'),
            byteCount = bytes.size,
            summary = FitImportInspector.inspect(bytes),
        )
        // The bytes are written before the manifest. If the manifest write fails, the orphaned
        // file is deleted, so no record points at missing data. New tasks are prepended, so the
        // newest comes first.
        atomicWrite(file(task), bytes)
        try {
            persist(listOf(task) + tasks.value)
            task
        } catch (error: Exception) {
            file(task).delete()
            throw error
        }
    }

    suspend fun setConvertCoordinates(id: String, enabled: Boolean) = operation {
        val task = find(id)
        check(task.status == FitImportStatus.Ready) { "上传开始后不能修改坐标选项。" }
        // Conversion stays on only when the summary reports coordinates. Enabling it for a file
        // without coordinates stores false.
        update(task.copy(convertCoordinates = enabled && task.summary.hasCoordinates))
    }

    suspend fun remove(id: String): Unit = operation {
        val task = find(id)
        // The record is removed before the file. A failed delete leaves an unlisted file, never a
        // record without its file.
        persist(tasks.value.filterNot { it.id == id })
        file(task).delete()
    }

    suspend fun perform(id: String, accountID: String, allowResubmit: Boolean = false): Unit = operation {
        var task = find(id)
        require(accountID.isNotBlank()) { "请重新连接 Strava，以确认上传账户。" }
        require(task.accountID == null || task.accountID == accountID) {
            "此任务属于另一个 Strava 账户，请切回原账户后继续。"
        }
        // Completed, Duplicate and Failed are final, so a repeat call returns without touching the
        // task.
        if (task.status in setOf(FitImportStatus.Completed, FitImportStatus.Duplicate, FitImportStatus.Failed)) {
            return@operation
        }
        // Uncertain without an upload id means an earlier submission may have arrived. Sending it
        // again risks a second copy unless the caller passes allowResubmit.
        check(task.status != FitImportStatus.Uncertain || task.uploadID != null || allowResubmit) {
            "上传结果尚不确定，请先在 Strava 确认活动是否已存在。"
        }
        var submitted = false
        try {
            val result = when {
                // With a known upload id the task is only polled, never resubmitted.
                task.uploadID != null -> service.checkImportedFITUpload(task.uploadID!!)
                else -> {
                    service.authorizeImportedFIT()
                    var received = file(task).readBytes()
                    val mode = if (task.convertCoordinates) {
                        GPSCoordinateTransformMode.AlwaysConvert
                    } else {
                        GPSCoordinateTransformMode.NeverConvert
                    }
                    received = FitCoordinateTransform.repairIfNeeded(received, mode)
                    // A failure while repairing or re-inspecting throws before the status changes,
                    // so the task keeps its status and only gains the message.
                    FitImportInspector.inspect(received)
                    // Submitting is persisted before the network call. The submitted flag tells
                    // the catch block that the request may have reached the server.
                    task = task.copy(status = FitImportStatus.Submitting, message = null, accountID = accountID)
                    update(task)
                    submitted = true
                    service.submitImportedFIT(task.fileName, received, "fit-${task.id}")
                }
            }
            // Non-positive ids count as absent, and the stored upload id is kept when a poll
            // returns none.
            val uploadID = result.uploadID?.takeIf { it > 0 } ?: task.uploadID
            val activityID = result.activityID?.takeIf { it > 0 }
            // An error outranks ids. For example, an error containing "Duplicate" gives Duplicate.
            // An activity id gives Completed, an upload id alone gives Processing, and neither
            // gives Uncertain.
            val status = when {
                !result.error.isNullOrBlank() -> {
                    if (result.error.contains("duplicate", ignoreCase = true)) {
                        FitImportStatus.Duplicate
                    } else {
                        FitImportStatus.Failed
                    }
                }
                activityID != null -> FitImportStatus.Completed
                uploadID != null -> FitImportStatus.Processing
                else -> FitImportStatus.Uncertain
            }
            task = task.copy(
                status = status,
                uploadID = uploadID,
                activityID = activityID,
                message = result.error,
            )
            update(task)
            // The flag is persisted before the report call, so a retry or restart never reports
            // the same success twice.
            if (status == FitImportStatus.Completed && !task.successReportAttempted) {
                task = task.copy(successReportAttempted = true)
                update(task)
                try {
                    service.reportImportedFITSuccess()
                } catch (reportFailure: Exception) {
                    task = task.copy(message = SYNC_STATS_WARNING)
                    // NonCancellable lets the warning be saved even while the coroutine is being
                    // cancelled.
                    withContext(NonCancellable) {
                        update(task)
                    }
                }
            }
            // Only completion removes the local file. Duplicate, Failed and Processing tasks keep
            // it.
            if (status == FitImportStatus.Completed) {
                file(task).delete()
            }
        } catch (exception: Exception) {
            // A failure after submission began, with no upload id recorded, leaves the outcome
            // unknown and marks the task Uncertain. Any other failure keeps the status and records
            // the message.
            task = if (
                submitted &&
                task.uploadID == null &&
                task.status != FitImportStatus.Completed
            ) {
                task.copy(status = FitImportStatus.Uncertain, message = "上传结果尚不确定，请先在 Strava 确认。")
            } else {
                task.copy(message = exception.message)
            }
            // The record is saved even when the exception is a cancellation, and the exception is
            // then rethrown.
            withContext(NonCancellable) {
                update(task)
            }
            throw exception
        }
    }

    private fun find(id: String): FitImportTask = tasks.value.firstOrNull { it.id == id }
        ?: throw IllegalArgumentException("导入记录不存在。")

    private fun file(task: FitImportTask): File = File(directory, "${task.id}.fit")

    private fun update(task: FitImportTask) {
        // Replaces the task by id. An unknown id leaves the list unchanged but still rewrites the
        // manifest.
        persist(tasks.value.map { if (it.id == task.id) task else it })
    }

    private fun persist(next: List<FitImportTask>) {
        val encoded = json.encodeToString(ListSerializer(FitImportTask.serializer()), next).toByteArray(Charsets.UTF_8)
        atomicWrite(manifest, encoded)
        // The flow changes only after the disk write succeeds, so observers never see state that
        // was not saved.
        mutableTasks.value = next
    }

    private fun atomicWrite(target: File, bytes: ByteArray) {
        // The temporary file sits in the same directory so the move can be atomic. It is synced
        // before moving, so a crash leaves either the old target or the complete new one.
        val temporary = File.createTempFile("fit-", ".tmp", directory)
        try {
            temporary.outputStream().use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move there is nothing left to delete. After a failure this
            // removes the partial file.
            temporary.delete()
        }
    }

    private suspend fun <T> operation(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        // Concurrent operations are rejected rather than queued.
        check(mutex.tryLock()) { "正在处理文件，请完成后再操作。" }
        mutableBusy.value = true
        try {
            loadFailure?.let {
                throw IllegalStateException("无法读取导入记录，请勿继续导入以免覆盖记录。", it)
            }
            block()
        } finally {
            mutableBusy.value = false
            mutex.unlock()
        }
    }

    companion object {
        const val MAX_FILE_BYTES = 50 * 1024 * 1024
        private const val UNCERTAIN_ERROR = "上次上传中断，结果尚不确定。请先到 Strava 确认活动是否已存在。"
        private const val SYNC_STATS_WARNING = "已上传成功，但同步统计更新未能确认。请勿重新上传活动。"
    }
}
