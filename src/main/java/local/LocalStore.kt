/*
 * Keeps the cached documents and a queue of write batches, and reads a document by laying every
 * queued batch over its cached version. Persistence runs each transaction body under one lock and
 * counts transactions. removeBatch uses it to drop an answered batch and store the server's
 * documents in the same step.
 */
package local

import bundle.BundleMetadata
import bundle.NamedQuery
import java.util.function.Supplier
import model.DocValue
import mutation.Edit
import platform.Stamp
import store.FieldPath
import sync.Query

/** The client's local store: cached server documents with the unacknowledged batches over them. */
class LocalStore {
    @JvmField val persistence = Persistence()
    @JvmField val targetIds = TargetIds()
    @JvmField val targetCache = ArrayList<Change>()
    @JvmField val documents = HashMap<String, DocValue>()
    @JvmField val queue = ArrayList<Batch>()
    /**
     * Batch ids start at 1 and rise by one with each queued batch.
     */
    @JvmField var nextBatchId = 1
    @JvmField val namedQueries = HashMap<String, NamedQuery>()
    @JvmField val bundles = HashMap<String, BundleMetadata>()
    @JvmField var indexes: List<FieldIndex> = emptyList()

    fun read(key: String): DocValue? {
        var doc = documents[key]
        // Edits apply in queue order, each only if its condition holds: cached {a:1}, followed by
        // a full patch to {a:2} and then a delete, reads as null.
        for (batch in queue) for (edit in batch.edits) if (edit.key == key) doc = edit.applyTo(doc)
        return doc
    }

    fun hasPendingWrites(key: String) = queue.any { batch -> batch.edits.any { it.key == key } }

    /** Drops an answered batch and caches the documents that the server sent back for it. */
    fun removeBatch(batch: Batch, docs: Map<String, DocValue?>) = persistence.runInTransaction("Remove batch") {
        queue.remove(batch)
        // A null document means the server has none, so the cached copy is removed.
        for ((key, doc) in docs) if (doc == null) documents.remove(key) else documents[key] = doc
    }
}

/** In memory, one transaction at a time; the sequence number moves on with each transaction. */
class Persistence {
    private var sequence = 0L

    /**
     * The lock is the Persistence instance, so bodies from different threads never overlap, while
     * a nested call on the same thread still proceeds.
     */
    @Synchronized
    fun <T> callInTransaction(name: String, supplier: Supplier<T>): T {
        sequence++
        return supplier.get()
    }

    fun runInTransaction(name: String, runnable: Runnable) = callInTransaction(name) { runnable.run() }

    fun delegate() = this

    @Synchronized
    fun currentSequence() = sequence
}

class TargetIds {
    @JvmField var next = 2
}

enum class Purpose { LISTEN }

data class Change(val query: Query?, val targetId: Int, val sequence: Long, val purpose: Purpose)

class TargetHolder {
    @JvmField var targetId = 0
    @JvmField var data: Change? = null
}

class Batch(@JvmField val id: Int, @JvmField val stamp: Stamp, @JvmField val edits: List<Edit>)

class WriteResult(@JvmField val batchId: Int, @JvmField val changes: Map<*, DocValue?>)

data class FieldIndex(val collectionGroup: String, val fields: List<Pair<FieldPath, String>>)
