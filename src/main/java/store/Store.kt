/*
 * Turns caller writes into edits and serves document reads. DataReader parses maps into a DocValue
 * and an optional field mask, and DocumentRef wraps the result in a DeleteEdit or PatchEdit sent
 * through the configured client. WriteMode chooses between overwriting and merging, BundleTask
 * gathers bundle load progress into a task, and fetch answers from the local store for CACHE and
 * from the server otherwise.
 */
package store

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import model.DocValue
import mutation.Condition
import mutation.DeleteEdit
import mutation.Edit
import mutation.FieldSet
import mutation.PatchEdit

data class FieldPath(val segments: List<String>) {
    companion object {
        /**
         * Splits on every dot, so "a.b" gives [a, b], and a field name that itself holds a dot
         * cannot be written this way.
         */
        @JvmStatic fun parse(path: String) = FieldPath(path.split('.'))
    }
}

/** How a set writes: over the whole document, or merging all given fields or just [fields]. */
class WriteMode private constructor(@JvmField val merge: Boolean, @JvmField val fields: List<FieldPath>?) {
    companion object {
        @JvmField val mergeAll = WriteMode(true, null)
        @JvmField val overwrite = WriteMode(false, null)

        @JvmStatic fun mergeFields(fields: List<FieldPath>) = WriteMode(true, fields)
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

enum class ErrorCode { INVALID_ARGUMENT, NOT_FOUND }

class StoreException(message: String?, @JvmField val code: ErrorCode, cause: Throwable?) : Exception(message, cause)

fun interface EventListener {
    fun onEvent(value: Any?, error: StoreException?)
}

class Snapshot(
    @JvmField val path: String,
    @JvmField val data: DocValue?,
    @JvmField val hasPendingWrites: Boolean,
    @JvmField val isFromCache: Boolean
)

/** State 1 is an error, 2 running, 3 success. */
data class BundleProgress(
    val documentsLoaded: Int,
    val totalDocuments: Int,
    val bytesLoaded: Long,
    val totalBytes: Long,
    val exception: Exception?,
    val state: Int
)

/** Keeps the progress of a bundle load; [task] ends with the final progress or the failure. */
class BundleTask {
    @JvmField val progress = ArrayList<BundleProgress>()
    private val source = TaskCompletionSource<BundleProgress>()
    val task: Task<BundleProgress> get() = source.task

    fun update(progress: BundleProgress) {
        this.progress.add(progress)
    }

    /**
     * update only records progress; complete records it and ends the task, while fail ends the
     * task without recording. Only one of complete or fail may be called, since a
     * TaskCompletionSource accepts a single outcome.
     */
    fun complete(progress: BundleProgress) {
        update(progress)
        source.setResult(progress)
    }

    fun fail(exception: Exception) {
        source.setException(exception)
    }
}

class ParsedData(@JvmField val value: DocValue, @JvmField val mask: FieldSet?, @JvmField val transforms: List<Any?>)

/** Turns the maps that callers write into document values and masks. */
class DataReader {
    fun parseSet(data: Map<*, *>, mode: WriteMode): ParsedData {
        val value = DocValue(data)
        // Merging masks the given fields, or else every leaf of the data: {a:{b:1}, c:{}} masks
        // a.b and c, since an empty map is itself a leaf. Without merge there is no mask, and the
        // whole document is replaced.
        val mask = if (mode.merge) FieldSet(mode.fields ?: value.leaves()) else null
        return ParsedData(value, mask, emptyList())
    }

    /** String keys are dotted paths; FieldPath keys are taken as they are. */
    fun parseUpdate(data: Map<*, *>): ParsedData {
        val value = DocValue()
        val paths = ArrayList<FieldPath>()
        for ((key, field) in data) {
            // {"a.b": 1} becomes the value {a:{b:1}} with mask a.b, so only that field changes.
            val path = key as? FieldPath ?: FieldPath.parse(key as String)
            value.set(path, field)
            paths.add(path)
        }
        return ParsedData(value, FieldSet(paths), emptyList())
    }
}

/** The document at [key]; each write is one edit sent through the store's client. */
class DocumentRef(@JvmField val firestore: FirebaseFirestore, @JvmField val key: String) {
    fun delete() = write(DeleteEdit(key, Condition.none))

    fun set(data: Map<*, *>, mode: WriteMode) = write(setEdit(data, mode))

    fun setEdit(data: Map<*, *>, mode: WriteMode): PatchEdit {
        val parsed = firestore.userDataReader.parseSet(data, mode)
        return PatchEdit(key, parsed.value, parsed.mask, Condition.none, parsed.transforms)
    }

    fun update(field: FieldPath, value: Any?, vararg more: Any?): Task<Void?> {
        val data = hashMapOf<Any?, Any?>(field to value)
        // more holds a field and then its value, pair after pair; each field is a dotted String or
        // a FieldPath.
        for (i in more.indices step 2) data[more[i]] = more[i + 1]
        val parsed = firestore.userDataReader.parseUpdate(data)
        // The exists condition leaves a missing document missing instead of creating it.
        return write(PatchEdit(key, parsed.value, parsed.mask, Condition.exists(true), parsed.transforms))
    }

    fun fetch(source: Source): Task<Snapshot> {
        // CACHE reads the local view with pending writes laid over it; DEFAULT and SERVER both
        // read the server and report no pending writes.
        val local = firestore.clientProvider.ensureConfigured().localStore
        return Tasks.forResult(
            if (source == Source.CACHE) Snapshot(key, local.read(key), local.hasPendingWrites(key), true)
            else Snapshot(key, firestore.server.get(key), false, false)
        )
    }

    private fun write(edit: Edit) = firestore.clientProvider.ensureConfigured().write(listOf(edit))
}
