/*
 * Parses a stream of length-prefixed JSON elements into bundle metadata, named queries and
 * documents, then applies the gathered documents and queries to a LocalStore. BundleReader.next
 * yields one element per call and null at the end. BundleLoader.add collects queries and documents
 * and counts their bytes, and apply writes everything it gathered in one transaction.
 */
package bundle

import java.io.DataInputStream
import java.io.InputStream
import local.LocalStore
import model.DocValue
import org.json.JSONArray
import org.json.JSONObject
import store.BundleProgress
import sync.Query

data class BundleMetadata(val id: String, val createTime: Long, val totalDocuments: Int, val totalBytes: Long)

data class BundledQuery(@JvmField val target: Query, @JvmField val limitType: String)

class NamedQuery(@JvmField val name: String, @JvmField val bundled: BundledQuery, @JvmField val readTime: Long)

class BundleDocument(@JvmField val path: String, @JvmField val value: DocValue)

/**
 * Reads a bundle: elements one after another, each a decimal byte count followed by that many
 * bytes of a JSON object whose one key says what the element is.
 */
class BundleReader(@JvmField val input: InputStream) {
    @JvmField var metadata: BundleMetadata? = null
    @JvmField var bytesRead = 0L

    /** The next element, or null at the end of the input. */
    fun next(): Any? {
        val length = StringBuilder()
        var c = input.read()
        // The count covers the whole object, its opening brace included, so "12{...}" means the
        // brace plus 11 more bytes. Every byte before the brace, whitespace included, joins the
        // count and must be a digit for toInt.
        while (c != '{'.code) {
            // End of input before a brace means there are no more elements; a truncated object
            // fails later in readFully.
            if (c == -1) return null
            length.append(c.toChar())
            c = input.read()
        }
        val bytes = ByteArray(length.toString().toInt())
        bytes[0] = c.toByte()
        DataInputStream(input).readFully(bytes, 1, bytes.size - 1)
        // Adds the prefix digits and the object, e.g. 2 + 12 = 14 for "12{...}".
        bytesRead += length.length + bytes.size
        val element = JSONObject(String(bytes, Charsets.UTF_8))
        // The kind is found by key: metadata first, then namedQuery, otherwise a document, and
        // getJSONObject throws if none is present.
        element.optJSONObject("metadata")?.let {
            return BundleMetadata(it.getString("id"), it.getLong("createTime"), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        element.optJSONObject("namedQuery")?.let {
            val query = it.getJSONObject("bundledQuery")
            val target = Query(
                query.getString("path"),
                plain(query.opt("group")) as String?,
                plain(query.opt("filters")),
                plain(query.opt("ordering")),
                plain(query.opt("limit")) as Int?,
                plain(query.opt("start")),
                plain(query.opt("end"))
            )
            return NamedQuery(it.getString("name"), BundledQuery(target, query.getString("limitType")), it.optLong("readTime"))
        }
        val document = element.getJSONObject("document")
        return BundleDocument(document.getString("name"), DocValue(plain(document.getJSONObject("fields")) as Map<*, *>))
    }

    fun fail(message: String) {
        throw IllegalArgumentException(message)
    }

    /**
     * Recursively turns JSON objects into maps, arrays into lists and JSONObject.NULL into null,
     * so fields hold only plain values.
     */
    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }
}

/** Gathers a bundle's documents and named queries, then applies them to the local store. */
class BundleLoader(private val local: LocalStore, private val metadata: BundleMetadata) {
    private val documents = HashMap<String, DocValue>()
    private val queries = ArrayList<NamedQuery>()
    private var bytesLoaded = 0L

    /**
     * Every element's bytes are counted, but only documents produce progress; named queries return
     * null.
     */
    fun add(element: Any, bytes: Long): BundleProgress? {
        bytesLoaded += bytes
        if (element is NamedQuery) {
            queries.add(element)
            return null
        }
        element as BundleDocument
        // A repeated path replaces the earlier value without raising the count, while its bytes
        // still add up.
        documents[element.path] = element.value
        return BundleProgress(documents.size, metadata.totalDocuments, bytesLoaded, metadata.totalBytes, null, 2)
    }

    /**
     * Writes the documents over the cache and the queries by name in one transaction. It then
     * reads each key back through LocalStore.read, so a document with pending local writes comes
     * back with them applied.
     */
    fun apply(): Map<String, DocValue?> = local.persistence.callInTransaction("Apply bundle") {
        local.documents.putAll(documents)
        for (query in queries) local.namedQueries[query.name] = query
        documents.keys.associateWith { local.read(it) }
    }
}
