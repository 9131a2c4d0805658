/*
 * Robolectric tests drive TaskRunnable by numeric kind, each run pairing a target, a payload and a
 * result holder, and then check what that kind left behind. Plugin kinds go through call, which
 * runs them on a new thread, joins it and gathers the reply in a Reply. The other kinds run
 * TaskRunnable directly on the test thread and read a TaskCompletionSource, a BundleTask or the
 * objects they were handed. Document state is read from the firestore's in-memory Server, so each
 * assertion sees what was actually committed. A bundle string built from length-prefixed JSON
 * elements feeds the bundle and named-query tests, each of which makes its own Client.
 */
package app.dispatch

import bundle.BundleReader
import com.google.android.gms.tasks.TaskCompletionSource
import corebridge.ResultCallback
import local.Change
import local.FieldIndex
import local.LocalStore
import local.Purpose
import local.TargetHolder
import model.DocValue
import mutation.Condition
import mutation.PatchEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Server
import store.BundleProgress
import store.BundleTask
import store.ErrorCode
import store.FieldPath
import store.StoreException
import storebridge.AppInfo
import storebridge.DocumentRequest
import storebridge.StorePlugin
import storebridge.WriteOptions
import storebridge.WriteRequest
import sync.Client
import sync.EventRelay
import sync.Query
import sync.QuerySpec

@RunWith(RobolectricTestRunner::class)
class StoreKindsTest {
    /**
     * The name comes from System.nanoTime(), so each test instance hands StorePlugin.getFirestore
     * a differently named app.
     */
    private val app = AppInfo(System.nanoTime().toString())
    /**
     * This is a getter, so each use asks StorePlugin again rather than holding one instance.
     */
    private val firestore get() = StorePlugin.getFirestore(app)

    /**
     * Keeps the last success value in result and only the code passed to error; a call that fails
     * leaves result null.
     */
    private class Reply : ResultCallback {
        var result: Any? = null
        var code: Any? = null
        override fun success(result: Any?) { this.result = result }
        override fun error(message: String?, code: Any?, details: Any?) { this.code = code }
    }

    /** Runs a plugin kind off the main thread, as its callers do. */
    private fun call(target: Any?, payload: Any?, kind: Int) =
        Reply().also { Thread(TaskRunnable(target, payload, it, kind)).apply { start(); join() } }

    /**
     * Runs kind 5 with the test's app; the path defaults to c/d and the options to a plain
     * WriteOptions().
     */
    private fun set(data: Map<String, Any>, options: WriteOptions = WriteOptions(), path: String = "c/d") =
        call(app, DocumentRequest(path, data, options), 5)

    /**
     * Reads the server's copy directly, not the local cache, and gives null when the document is
     * absent.
     */
    private fun doc(path: String) = firestore.server.get(path)?.fields

    /**
     * Every edit writes the same value, {a: 1}, under whatever condition it is given.
     */
    private fun edit(key: String, condition: Condition) =
        PatchEdit(key, DocValue(mapOf("a" to 1)), null, condition, emptyList<Any>())

    /**
     * Puts the JSON's character count in front of it, so element("{}") gives "2{}".
     */
    private fun element(json: String) = "${json.length}$json"
    /**
     * Two documents with a named query between them; body alone has no metadata element.
     */
    private val body = element("""{"document":{"name":"c/a","fields":{"x":1}}}""") +
        element("""{"namedQuery":{"name":"q","readTime":5,"bundledQuery":{"path":"c","limit":2,"limitType":"LAST"}}}""") +
        element("""{"document":{"name":"c/b","fields":{"y":{"z":2}}}}""")
    /**
     * totalBytes counts only body, not the metadata element itself, and totalDocuments matches the
     * two document elements.
     */
    private val bundle = element("""{"metadata":{"id":"b","createTime":1,"totalDocuments":2,"totalBytes":${body.length}}}""") + body

    /**
     * Runs kind 19 on the calling thread and returns the BundleTask, whose progress list and task
     * the tests read.
     */
    private fun load(client: Client, bundle: String) =
        BundleTask().also { TaskRunnable(client, BundleReader(bundle.byteInputStream()), it, 19).run() }

    @Test fun indexConfigurationIsKeptAndBadJsonIsAnError() {
        call(app, """{"indexes":[{"collectionGroup":"c","fields":[{"fieldPath":"a.b","order":"ASCENDING"}]}]}""", 3)
        val index = FieldIndex("c", listOf(FieldPath.parse("a.b") to "ASCENDING"))
        // The parsed index is expected on the local store of the client that ensureConfigured
        // returns.
        assertEquals(listOf(index), firestore.clientProvider.ensureConfigured().localStore.indexes)
        // JSON that does not parse fails with code "unknown", the code given to any error that is
        // not a StoreException.
        assertEquals("unknown", call(app, "{", 3).code)
    }

    @Test fun setMergesMergesFieldsOrOverwrites() {
        set(mapOf("a" to 1, "b" to mapOf("c" to 2)))
        set(mapOf("b" to mapOf("d" to 3)), WriteOptions(merge = true))
        set(mapOf("a" to 5, "x" to 9), WriteOptions(mergeFields = listOf(listOf("a"))))
        // Trace: merge adds d beside c under b, and mergeFields [[a]] takes only a=5 from {a:5,
        // x:9}, so x is never written.
        assertEquals(mapOf("a" to 5, "b" to mapOf("c" to 2, "d" to 3)), doc("c/d"))
        set(mapOf("z" to 1), WriteOptions(merge = false))
        // merge = false replaces the whole document, dropping both a and b.
        assertEquals(mapOf("z" to 1), doc("c/d"))
    }

    @Test fun getReadsServerOrCacheAndDeleteRemoves() {
        set(mapOf("a" to 1))
        val metadata = mapOf("hasPendingWrites" to false, "isFromCache" to false)
        // Kind 6 takes the request as target and the app as payload, the reverse of the other
        // plugin kinds.
        assertEquals(mapOf("path" to "c/d", "data" to mapOf("a" to 1), "metadata" to metadata), call(DocumentRequest("c/d"), app, 6).result)
        call(app, DocumentRequest("c/d"), 4)
        assertNull(doc("c/d"))
        // After the delete, a cache read gives null data with isFromCache true.
        val cached = call(DocumentRequest("c/d", source = "cache"), app, 6).result as Map<*, *>
        assertEquals(null to mapOf("hasPendingWrites" to false, "isFromCache" to true), cached["data"] to cached["metadata"])
    }

    @Test fun batchWritesAllOrNothing() {
        set(mapOf("a" to 1))
        set(mapOf("y" to 1), path = "c/x")
        val writes = listOf(WriteRequest(3, "c/e", mapOf("b" to 2)), WriteRequest(2, "c/d", mapOf("a" to 3)), WriteRequest(4, "c/x"), WriteRequest(1, "c/f"))
        // Four writes of mixed kinds, on two existing and two missing paths, sent as one batch.
        call(app, writes, 7)
        assertEquals(listOf(mapOf("b" to 2), mapOf("a" to 3), null, null), listOf("c/e", "c/d", "c/x", "c/f").map(::doc))
        // The second write here is refused with NOT_FOUND, and the first one is then not kept
        // either, as the next assertion checks.
        assertEquals("NOT_FOUND", call(app, listOf(WriteRequest(3, "c/g", mapOf("b" to 1)), WriteRequest(2, "c/h", mapOf("a" to 1))), 7).code)
        assertNull(doc("c/g"))
    }

    @Test fun updateWritesDottedPathsAndRefusesEmptyMap() {
        set(mapOf("a" to mapOf("b" to 1, "c" to 2)))
        // A dotted string key and a parsed FieldPath both address fields; a.b changes only b
        // inside a, so c stays 2.
        call(app, DocumentRequest("c/d", mapOf("a.b" to 5, FieldPath.parse("z") to 0)), 8)
        assertEquals(mapOf("a" to mapOf("b" to 5, "c" to 2), "z" to 0), doc("c/d"))
        // An update with no fields is an error, reported with code unknown.
        assertEquals("unknown", call(app, DocumentRequest("c/d", emptyMap<String, Any>()), 8).code)
    }

    @Test fun writeMutationsIsSentAndEmitted() {
        val server = Server()
        val client = Client(server)
        val events = ArrayList<Any?>()
        // The relay registered on the client's store callback records each emitted value.
        client.store.callback!!.add(EventRelay { value, _ -> events.add(value) })
        val tcs = TaskCompletionSource<Void?>()
        TaskRunnable(client, listOf(edit("c/d", Condition.none)), tcs, 17).run()
        assertEquals(true, tcs.task.isSuccessful)
        assertEquals(mapOf("a" to 1), server.get("c/d")!!.fields)
        assertEquals(mapOf("a" to 1), client.localStore.read("c/d")!!.fields)
        // The first event is a map from path to the written document.
        assertEquals(mapOf("a" to 1), ((events[0] as Map<*, *>)["c/d"] as DocValue).fields)
    }

    @Test fun refusedWriteFailsAndIsDropped() {
        val client = Client(Server())
        val tcs = TaskCompletionSource<Void?>()
        // The empty server has no c/d, so the exists(true) condition fails and the server refuses
        // the whole batch, the unconditional c/e edit included.
        TaskRunnable(client, listOf(edit("c/e", Condition.none), edit("c/d", Condition.exists(true))), tcs, 17).run()
        assertEquals(ErrorCode.NOT_FOUND, (tcs.task.exception as StoreException).code)
        // The refused c/e edit does not stay in the local store either.
        assertNull(client.localStore.read("c/e"))
    }

    @Test fun relayCallsListenerUnlessMuted() {
        val events = ArrayList<Any?>()
        val relay = EventRelay { value, error -> events.add(value to error) }
        val error = StoreException("x", ErrorCode.NOT_FOUND, null)
        TaskRunnable(relay, "v", error, 16).run()
        // Once muted, the relay's next run reaches no listener, so only the first pair is
        // recorded.
        relay.muted = true
        TaskRunnable(relay, "w", null, 16).run()
        assertEquals(listOf("v" to error), events)
    }

    @Test fun targetIdsStepByTwoWithTheCurrentSequence() {
        val local = LocalStore()
        val query = Query("c", null, null, null, null, null, null)
        val holders = listOf(TargetHolder(), TargetHolder())
        TaskRunnable(local, holders[0], query, 21).run()
        // An empty transaction runs between the two allocations; the expected Change values move
        // from 2 and 0 to 4 and 1.
        local.persistence.runInTransaction("next") {}
        TaskRunnable(local, holders[1], query, 21).run()
        assertEquals(listOf(Change(query, 2, 0, Purpose.LISTEN), Change(query, 4, 1, Purpose.LISTEN)), holders.map { it.data })
        // Both targets are also kept in the local store's target cache, in allocation order.
        assertEquals(holders.map { it.data }, local.targetCache)
    }

    @Test fun bundleLoadsOnceAndNeedsMetadata() {
        val client = Client(Server())
        val task = load(client, bundle)
        // documentsLoaded goes 0, 1, 2, then repeats 2 in the last entry.
        assertEquals(listOf(0, 1, 2, 2), task.progress.map { it.documentsLoaded })
        // Both byte counts are expected to equal body.length, the totalBytes the metadata
        // declares.
        val size = body.length.toLong()
        assertEquals(BundleProgress(2, 2, size, size, null, 3), task.task.result)
        assertEquals(mapOf("y" to mapOf("z" to 2)), client.localStore.read("c/b")!!.fields)
        // Loading the same bundle a second time records a single progress entry.
        assertEquals(1, load(client, bundle).progress.size)
        // Without its metadata element the bundle fails with INVALID_ARGUMENT.
        assertEquals(ErrorCode.INVALID_ARGUMENT, (load(client, body).task.exception as StoreException).code)
    }

    @Test fun namedQueryGivesItsSpecOrNull() {
        val client = Client(Server())
        load(client, bundle)
        val found = TaskCompletionSource<Any?>()
        TaskRunnable(client, "q", found, 18).run()
        // The spec carries the bundle's path c, limit 2 and limitType LAST; all its other fields
        // stay null.
        assertEquals(QuerySpec("c", null, null, null, 2, "LAST", null, null), found.task.result)
        val missing = TaskCompletionSource<Any?>()
        TaskRunnable(client, "none", missing, 18).run()
        // An unknown name completes successfully with a null result rather than failing.
        assertNull(missing.task.result)
    }
}
