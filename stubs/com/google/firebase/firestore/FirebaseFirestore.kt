// Stand-in for the Cloud Firestore SDK's entry class: only the members that TaskRunnable calls, on this project's sync engine.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import local.FieldIndex
import org.json.JSONObject
import server.Server
import store.DataReader
import store.DocumentRef
import store.FieldPath
import sync.Client

class FirebaseFirestore {
    /**
     * Documents live in this in-memory Server owned by the instance, unlike the SDK, which sends
     * writes to the Cloud Firestore backend.
     */
    @JvmField val server = Server()
    @JvmField val clientProvider = ClientProvider(server)
    @JvmField val userDataReader = DataReader()

    fun document(path: String) = DocumentRef(this, path)

    fun validateReference(ref: DocumentRef) {
        require(ref.firestore === this) { "Provided document reference is from a different Cloud Firestore instance." }
    }

    /** Sets the index configuration from its JSON; unreadable JSON fails the task. */
    fun setIndexConfiguration(json: String?): Task<Void?> = try {
        val indexes = JSONObject(json).getJSONArray("indexes")
        clientProvider.ensureConfigured().localStore.indexes = (0 until indexes.length()).map { i ->
            val index = indexes.getJSONObject(i)
            val fields = index.getJSONArray("fields")
            FieldIndex(index.getString("collectionGroup"), (0 until fields.length()).map { j ->
                val field = fields.getJSONObject(j)
                FieldPath.parse(field.getString("fieldPath")) to field.optString("order")
            })
        }
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class ClientProvider(private val server: Server) {
    private val client by lazy { Client(server) }

    fun ensureConfigured() = client
}
