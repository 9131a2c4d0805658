// Stand-ins for the Firestore plugin's write batch (G1_2), request converters (H1_2) and error reply (z1_2).
package com.google.android.gms.internal.measurement

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import corebridge.ResultCallback
import java.util.concurrent.ExecutionException
import mutation.Edit
import store.DocumentRef
import store.FieldPath
import store.Snapshot
import store.Source
import store.StoreException
import store.WriteMode

/** A write batch: [d] its edits, [b] whether it is committed, [c] its store. */
@Suppress("UNCHECKED_CAST")
class G1_2 {
    @JvmField var d: ArrayList<Any?>? = null
    @JvmField var b = false
    @JvmField var c: FirebaseFirestore? = null

    fun b(ref: DocumentRef, data: Map<*, *>, mode: WriteMode): G1_2 {
        c!!.k(ref)
        g()
        d!!.add(ref.setEdit(data, mode))
        return this
    }

    fun g() {
        check(!b) { "A write batch can no longer be used after commit() has been called." }
    }

    fun a(): Task<Void?> {
        g()
        b = true
        return c!!.k.ensureConfigured().write(d as List<Edit>)
    }
}

object H1_2 {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun h(fields: List<*>) = fields.map { FieldPath(it as List<String>) }

    @JvmStatic
    fun k(source: String?) = when (source) {
        "server" -> Source.SERVER
        "cache" -> Source.CACHE
        else -> Source.DEFAULT
    }

    /** No value here is a pending server timestamp, so the behaviour is handed on unchanged. */
    @JvmStatic
    fun j(behavior: String?) = behavior

    @JvmStatic
    fun r(snapshot: Snapshot, behavior: String?) = mapOf(
        "path" to snapshot.path,
        "data" to snapshot.data?.fields,
        "metadata" to mapOf("hasPendingWrites" to snapshot.hasPendingWrites, "isFromCache" to snapshot.isFromCache)
    )
}

object z1_2 {
    @JvmStatic
    fun q(callback: ResultCallback, e: Exception) {
        val error = if (e is ExecutionException) e.cause ?: e else e
        callback.error(error.message, (error as? StoreException)?.code?.name ?: "unknown", null)
    }
}
