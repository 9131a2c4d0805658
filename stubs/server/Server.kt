// Stand-in for the Cloud Firestore server: documents by path in memory, each batch applied whole or not at all.
package server

import model.DocValue
import mutation.Edit
import store.ErrorCode
import store.StoreException

class Server {
    private val documents = HashMap<String, DocValue>()

    @Synchronized
    fun get(path: String) = documents[path]

    /** Applies the edits in order and returns the documents they leave, or refuses the whole batch. */
    @Synchronized
    fun commit(edits: List<Edit>): Map<String, DocValue?> {
        val changed = HashMap<String, DocValue?>()
        for (edit in edits) {
            val doc = if (changed.containsKey(edit.key)) changed[edit.key] else documents[edit.key]
            if (!edit.condition.matches(doc)) {
                throw StoreException("No document to update: ${edit.key}", ErrorCode.NOT_FOUND, null)
            }
            changed[edit.key] = edit.applyTo(doc)
        }
        for ((path, doc) in changed) if (doc == null) documents.remove(path) else documents[path] = doc
        return changed
    }
}
