// Stand-ins for the Firestore plugin's request converters (PigeonParser) and error reply (ExceptionConverter).
package io.flutter.plugins.firebase.firestore.utils

import corebridge.ResultCallback
import java.util.concurrent.ExecutionException
import store.FieldPath
import store.Snapshot
import store.Source
import store.StoreException

object PigeonParser {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun parseFieldPaths(fields: List<*>) = fields.map { FieldPath(it as List<String>) }

    @JvmStatic
    fun parseSource(source: String?) = when (source) {
        "server" -> Source.SERVER
        "cache" -> Source.CACHE
        else -> Source.DEFAULT
    }

    /** No value here is a pending server timestamp, so the behaviour is handed on unchanged. */
    @JvmStatic
    fun parseServerTimestampBehavior(behavior: String?) = behavior

    @JvmStatic
    fun toSnapshotMap(snapshot: Snapshot, behavior: String?) = mapOf(
        "path" to snapshot.path,
        "data" to snapshot.data?.fields,
        "metadata" to mapOf("hasPendingWrites" to snapshot.hasPendingWrites, "isFromCache" to snapshot.isFromCache)
    )
}

object ExceptionConverter {
    @JvmStatic
    fun sendErrorToFlutter(callback: ResultCallback, e: Exception) {
        val error = if (e is ExecutionException) e.cause ?: e else e
        callback.error(error.message, (error as? StoreException)?.code?.name ?: "unknown", null)
    }
}
