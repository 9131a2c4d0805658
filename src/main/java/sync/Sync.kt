/*
 * Ties a client to its local store and sync engine. Client.write hands its edits to TaskRunnable
 * with kind 17 and returns a task. Remote.fillPipeline commits each queued batch to the server,
 * folds the answer into the cache, emits the affected documents to every relay, and completes the
 * write's task found in pendingWrites. WriteTask is a transaction body that queues a batch and
 * reads back its documents.
 */
package sync

import app.dispatch.TaskRunnable
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.function.Supplier
import local.Batch
import local.LocalStore
import local.WriteResult
import model.DocValue
import mutation.Edit
import platform.Stamp
import server.Server
import store.EventListener
import store.StoreException

/** One store's client: its local store and the sync engine over it. */
class Client(server: Server) {
    @JvmField val localStore = LocalStore()
    @JvmField val store = SyncEngine(localStore, server)

    init {
        // emit dereferences callback, so it must be set before the first batch is answered.
        store.callback = ArrayList()
    }

    fun write(edits: List<Edit>): Task<Void?> {
        val tcs = TaskCompletionSource<Void?>()
        TaskRunnable(this, edits, tcs, 17).run()
        return tcs.task
    }
}

@Suppress("UNCHECKED_CAST")
class SyncEngine(@JvmField val local: LocalStore, server: Server) {
    /** Sign-in is not rebuilt, so the user stays signed out. */
    @JvmField val user: String? = null
    /**
     * Keyed by user and then by batch id, each entry maps to the task that ends when that batch is
     * answered.
     */
    @JvmField val pendingWrites = HashMap<String?, MutableMap<Any?, Any?>>()
    @JvmField val remote = Remote(server)
    @JvmField var callback: MutableList<EventRelay>? = null

    fun checkCallback(method: String) {
        checkNotNull(callback) { "Trying to call $method before setting callback" }
    }

    fun emit(changes: Any?, error: StoreException?) {
        for (relay in callback!!) TaskRunnable(relay, changes, error, 16).run()
    }

    /** Sends the queued batches to the server and completes each write with its answer. */
    inner class Remote(private val server: Server) {
        @Synchronized
        fun fillPipeline() {
            // Iterates a copy because removeBatch removes from local.queue during the loop.
            for (batch in ArrayList(local.queue)) {
                var error: StoreException? = null
                try {
                    local.removeBatch(batch, server.commit(batch.edits))
                } catch (e: StoreException) {
                    error = e
                    // A rejected batch is still dropped, so reads no longer show its edits and
                    // fall back to the cached document.
                    local.removeBatch(batch, emptyMap())
                }
                emit(batch.edits.map { it.key }.associateWith { local.read(it) }, null)
                // The failure goes only to the write's task; relays get null as the error.
                val tcs = pendingWrites[user]?.remove(batch.id) as TaskCompletionSource<Void?>?
                if (error == null) tcs?.setResult(null) else tcs?.setException(error)
            }
        }
    }
}

/** Runs in the local transaction: queues the batch and reads back the documents it changes. */
class WriteTask(
    private val local: LocalStore,
    private val keys: Set<*>,
    private val edits: List<*>,
    private val stamp: Stamp
) : Supplier<WriteResult> {
    override fun get(): WriteResult {
        val batch = Batch(local.nextBatchId++, stamp, edits.map { it as Edit })
        local.queue.add(batch)
        // The reads happen after the batch is queued, so they include its edits: setting {a:1} on
        // a missing key reads back {a:1}.
        return WriteResult(batch.id, keys.associateWith { local.read(it as String) })
    }
}

class EventRelay(@JvmField val listener: EventListener) {
    @JvmField var muted = false
}

data class Query(
    val path: String,
    val group: String?,
    val filters: Any?,
    val ordering: Any?,
    val limit: Int?,
    val start: Any?,
    val end: Any?
)

data class QuerySpec(
    val path: String,
    val group: String?,
    val filters: Any?,
    val ordering: Any?,
    val limit: Int?,
    val limitType: String,
    val start: Any?,
    val end: Any?
)

/** Forwards a task's result or exception into [tcs]. */
class ResultForwarder(private val tcs: TaskCompletionSource<Any?>) : Continuation<Any?, Void?> {
    override fun then(task: Task<Any?>): Void? {
        if (task.isSuccessful) tcs.setResult(task.result) else tcs.setException(task.exception!!)
        return null
    }
}
