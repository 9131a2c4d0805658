// Stand-in for the Firestore SDK's write batch: edits gathered, then committed as one write.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import mutation.Edit
import store.DocumentRef
import store.WriteMode

@Suppress("UNCHECKED_CAST")
class WriteBatch {
    @JvmField var mutations: ArrayList<Any?>? = null
    @JvmField var committed = false
    @JvmField var firestore: FirebaseFirestore? = null

    fun set(ref: DocumentRef, data: Map<*, *>, mode: WriteMode): WriteBatch {
        firestore!!.validateReference(ref)
        verifyNotCommitted()
        mutations!!.add(ref.setEdit(data, mode))
        return this
    }

    fun verifyNotCommitted() {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
    }

    /**
     * Even an empty batch goes to the client's write here, unlike the SDK, which completes an
     * empty commit at once.
     */
    fun commit(): Task<Void?> {
        verifyNotCommitted()
        committed = true
        return firestore!!.clientProvider.ensureConfigured().write(mutations as List<Edit>)
    }
}
