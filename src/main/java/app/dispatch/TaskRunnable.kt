package app.dispatch

import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import bridge.ReplyHolder
import bundle.BundleLoader
import bundle.BundleMetadata
import bundle.BundleReader
import bundle.NamedQuery
import collect.Entries
import collect.Items
import com.applovin.impl.adview.a_2
import com.applovin.impl.sdk.network.PostbackRequest
import com.applovin.impl.sdk.network.PostbackService
import com.applovin.sdk.AppLovinPostbackListener
import com.google.android.gms.internal.ads.EventDispatcher
import com.google.android.gms.internal.measurement.LogEventRunnable
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.firestore.util.Logger
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.ads.operation.load.LoadOperationState
import com.unity3d.services.core.properties.SdkProperties
import com.unity3d.services.core.webview.WebView
import corebridge.CorePlugin
import corebridge.InitializeResponse
import corebridge.ResultCallback
import engine.EngineListener
import engine.EventTarget
import enums.Ordinals
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.firestore.utils.ExceptionConverter
import io.flutter.plugins.firebase.firestore.utils.PigeonParser
import java.io.IOException
import java.io.Serializable
import java.util.Date
import java.util.Objects
import java.util.concurrent.Executor
import load.LoadData
import local.Change
import local.LocalStore
import local.Purpose
import local.TargetHolder
import media.Item
import media.MediaListener
import mutation.Condition
import mutation.DeleteEdit
import mutation.Edit
import mutation.FieldSet
import mutation.PatchEdit
import page.AnimationEffect
import platform.AppInstance
import platform.Stamp
import player.Config
import pool.Pool
import pool.PoolEntry
import session.Owner
import session.Request
import store.BundleProgress
import store.BundleTask
import store.ErrorCode
import store.FieldPath
import store.StoreException
import store.WriteMode
import storebridge.AppInfo
import storebridge.DocumentRequest
import storebridge.StorePlugin
import storebridge.WriteRequest
import sync.Client
import sync.EventRelay
import sync.Query
import sync.QuerySpec
import sync.ResultForwarder
import sync.WriteTask
import tasks.IndexedRunnable
import tasks.TaskSupplier
import tracking.QueueTracker
import web.Ext
import web.Host
import web.WebReply

/**
 * Deferred action; [kind] selects what [run] does with [target], [payload] and [extra].
 */
@Suppress("UNCHECKED_CAST")
class TaskRunnable : Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 are handled explicitly, and any other value
     * falls to the last branch, which expects an EventDispatcher target.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val extra: Any?
    @JvmField val payload: Any?

    constructor(target: Any?, extra: Enum<*>?, payload: String?, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
        this.payload = payload
    }

    /**
     * Arguments come as target, payload, extra, an order that differs from the field order.
     * Swapping payload and extra breaks the casts in run().
     */
    constructor(target: Any?, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.extra = extra
    }

    private fun notifyLoadError() {
        val message = payload as String?
        LoadOperationState.notifyLoadError(target as LoadOperationState?, extra as UnityAds.UnityAdsLoadError?, message)
    }

    private fun notifyInitError() {
        val message = payload as String?
        SdkProperties.notifyInitError(
            target as IUnityAdsInitializationListener?,
            extra as UnityAds.UnityAdsInitializationError?,
            message
        )
    }

    private fun evaluateScript() {
        val callback = extra as ValueCallback<String>?
        WebView.evaluateScript(target as WebView?, payload as String?, callback)
    }

    private fun runCallTask() {
        val task = target as TaskSupplier
        val executor = payload as Executor?
        val tcs = extra as TaskCompletionSource<Any?>
        // Exceptions thrown by call() itself, before any task exists, still complete the source.
        try {
            (task.call() as Task<Any?>)
                .continueWith(executor!!, ResultForwarder(tcs))
        } catch (e: Exception) {
            tcs.setException(e)
        } catch (t: Throwable) {
            // Throwables that are not Exceptions are wrapped, so the source always ends in an
            // Exception and never stays pending.
            tcs.setException(IllegalStateException("Unhandled throwable in callTask.", t))
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val service = target as Service
                val event = payload as String?
                val completionSource = extra as TaskCompletionSource<Any?>
                try {
                    val analytics = service.analytics.engine
                    // The result is set only after the event has been handed over, and any
                    // exception goes to the source instead.
                    analytics.execute(LogEventRunnable(analytics, event, 0))
                    completionSource.setResult(null)
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }

            1 -> {
                val config = target as Config
                val list = (payload as Items).asList()
                val collector = config.collector
                val player = collector.player
                val tracker = collector.tracker
                tracker.queue = Entries.copyOf(list)
                // The queue is always replaced. The playing and reading items change only for a
                // non-empty list, so an empty list keeps the previous ones.
                if (!list.isEmpty()) {
                    tracker.playing = list.get(0)
                    tracker.reading = extra as Item
                }
                // The current entry is searched for only when none is set, and an existing one is
                // kept.
                if (tracker.current == null) {
                    tracker.current = QueueTracker.findCurrent(
                        player,
                        tracker.queue as Entries,
                        tracker.playing,
                        tracker.period
                    )
                }
                // Timelines are refreshed on every queue change, whether or not the list was
                // empty.
                tracker.updateTimelines(player.currentTimeline())
            }

            2 -> {
                val app = payload as AppInstance
                val tcs = extra as TaskCompletionSource<Any?>
                try {
                    // The app is checked before reading its name and again before reading its
                    // options.
                    app.checkNotDeleted()
                    val name = app.name
                    app.checkNotDeleted()
                    val options = CorePlugin.convertOptions(app.options)
                    val dataCollection = app.isDataCollectionEnabled()
                    // Tasks.await blocks the calling thread, so this kind must not run on the main
                    // thread.
                    val constants = Tasks.await(
                        FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app)
                    )
                    val response = InitializeResponse()
                    // The name is checked only after the constants were awaited, so a null name
                    // fails the result even after that wait.
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    response.name = name
                    response.options = options
                    response.dataCollectionEnabled = dataCollection
                    if (constants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    response.pluginConstants = constants
                    tcs.setResult(response)
                } catch (e: Exception) {
                    tcs.setException(e)
                }
            }

            3 -> {
                val app = target as AppInfo
                val path = payload as String?
                val callback = extra as ResultCallback
                try {
                    // The call blocks until the store finishes. Failures are passed to
                    // sendErrorToFlutter with the callback rather than thrown.
                    Tasks.await(StorePlugin.getFirestore(app).setIndexConfiguration(path))
                    callback.success(null)
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            4 -> {
                val app = target as AppInfo
                val request = payload as DocumentRequest
                val callback = extra as ResultCallback
                try {
                    callback.success(
                        Tasks.await(StorePlugin.getFirestore(app).document(request.path).delete())
                    )
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            5 -> {
                val app = target as AppInfo
                val request = payload as DocumentRequest
                val callback = extra as ResultCallback
                try {
                    val ref = StorePlugin.getFirestore(app).document(request.path)
                    val data = request.data
                    Objects.requireNonNull(data)
                    val doc = data as Map<*, *>
                    val merge = request.options.merge
                    // The same precedence applies here as in the batch path: merge, then
                    // mergeFields, then overwrite.
                    val task: Task<*> = if (merge != null && merge) {
                        ref.set(doc, WriteMode.mergeAll)
                    } else {
                        val fields = request.options.mergeFields
                        if (fields != null) {
                            ref.set(doc, WriteMode.mergeFields(PigeonParser.parseFieldPaths(fields)))
                        } else {
                            ref.set(doc, WriteMode.overwrite)
                        }
                    }
                    callback.success(Tasks.await(task))
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            6 -> {
                val request = target as DocumentRequest
                val app = payload as AppInfo
                val callback = extra as ResultCallback
                try {
                    val source = PigeonParser.parseSource(request.source)
                    val snapshot = Tasks.await(
                        StorePlugin.getFirestore(app).document(request.path).fetch(source)
                    )
                    callback.success(
                        PigeonParser.toSnapshotMap(
                            snapshot,
                            PigeonParser.parseServerTimestampBehavior(request.timestampBehavior)
                        )
                    )
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            7 -> {
                val app = target as AppInfo
                val operations = payload as List<*>
                val callback = extra as ResultCallback
                try {
                    val firestore = StorePlugin.getFirestore(app)
                    // The store is configured before any reference or batch is built from it.
                    firestore.clientProvider.ensureConfigured()
                    val batch = WriteBatch()
                    batch.mutations = ArrayList<Any?>()
                    batch.committed = false
                    batch.firestore = firestore
                    val mutations = batch.mutations as ArrayList<Any?>
                    val iterator = operations.iterator()
                    while (iterator.hasNext()) {
                        val operation = iterator.next() as WriteRequest
                        val type = operation.type
                        // A type of 0 is treated as missing. It throws NullPointerException, the
                        // catch below turns it into a callback error, and the batch is never
                        // committed.
                        if (type == 0) {
                            throw NullPointerException()
                        }
                        val path = operation.path
                        Objects.requireNonNull(path)
                        val data = operation.data
                        val ref = firestore.document(path)
                        val ordinal = Ordinals.of(type)
                        val key = ref.key
                        // The ordinal picks the write: 1 is a patch that requires the document to
                        // exist, 2 is a set and 3 is a delete. Any other ordinal adds nothing to
                        // the batch.
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                if (ordinal == 3) {
                                    firestore.validateReference(ref)
                                    batch.verifyNotCommitted()
                                    val condition = Condition.none
                                    mutations.add(DeleteEdit(key, condition))
                                }
                            } else {
                                val options = operation.options
                                Objects.requireNonNull(options)
                                val merge = options.merge
                                // A true merge flag takes precedence over mergeFields. The field
                                // list is used only when the flag is null or false, and with
                                // neither the document is overwritten.
                                if (merge != null && merge) {
                                    Objects.requireNonNull(data)
                                    batch.set(ref, data as Map<*, *>, WriteMode.mergeAll)
                                } else {
                                    val fieldsToMerge = options.mergeFields
                                    if (fieldsToMerge != null) {
                                        val list = PigeonParser.parseFieldPaths(fieldsToMerge)
                                        Objects.requireNonNull(data)
                                        batch.set(ref, data as Map<*, *>, WriteMode.mergeFields(list))
                                    } else {
                                        Objects.requireNonNull(data)
                                        batch.set(ref, data as Map<*, *>, WriteMode.overwrite)
                                    }
                                }
                            }
                        } else {
                            Objects.requireNonNull(data)
                            val parsed = firestore.userDataReader.parseUpdate(data as Map<*, *>)
                            firestore.validateReference(ref)
                            batch.verifyNotCommitted()
                            val condition = Condition.exists(true)
                            val mask = parsed.mask as FieldSet
                            val value = parsed.value
                            val transforms = parsed.transforms
                            mutations.add(PatchEdit(key, value, mask, condition, transforms))
                        }
                    }
                    // Every operation is validated and queued before this single commit. A failure
                    // anywhere in the loop means nothing in the list is written.
                    Tasks.await(batch.commit())
                    callback.success(null)
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            8 -> {
                val app = target as AppInfo
                val update = payload as DocumentRequest
                val callback = extra as ResultCallback
                try {
                    val ref = StorePlugin.getFirestore(app).document(update.path)
                    val data = update.data
                    Objects.requireNonNull(data)
                    val rawFields = data as Map<*, *>
                    val finalFields = HashMap<FieldPath, Any?>()
                    for (fieldKey in rawFields.keys) {
                        // Only String and FieldPath keys are accepted. String keys go through
                        // FieldPath.parse, and any other key type fails the whole update before
                        // anything is sent.
                        if (fieldKey is String) {
                            finalFields[FieldPath.parse(fieldKey)] = rawFields[fieldKey]
                        } else if (fieldKey is FieldPath) {
                            finalFields[fieldKey] = rawFields[fieldKey]
                        } else {
                            throw IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
                        }
                    }
                    // An empty update map throws NoSuchElementException here. The callback reports
                    // it like any other failure, so an empty update never reaches the store.
                    val firstKey = finalFields.keys.iterator().next()
                    val firstValue = finalFields[firstKey]
                    val params = ArrayList<Any?>()
                    // The first pair fills the positional arguments and every other key and value
                    // follow in the varargs. For example, {"a": 1, "b": 2} becomes update(a, 1, b,
                    // 2) when "a" iterates first. HashMap order decides which key comes first.
                    for (fieldKey in finalFields.keys) {
                        if (fieldKey != firstKey) {
                            params.add(fieldKey)
                            params.add(finalFields[fieldKey])
                        }
                    }
                    callback.success(
                        Tasks.await(ref.update(firstKey, firstValue, *params.toArray()))
                    )
                } catch (e: Exception) {
                    ExceptionConverter.sendErrorToFlutter(callback, e)
                }
            }

            9 -> {
                val holder = (target as Owner).holder
                val key = payload as String?
                val entry = holder.value
                entry.key = key
                val request = extra as Request
                val state = request.currentState()
                val session = entry.session
                // A null state leaves the table and the dirty flag unchanged, but the session is
                // flushed either way.
                if (state != null) {
                    val registry = session.registry
                    val id = request.id()
                    val table = registry.table
                    table.states.put(id, state)
                    session.dirty = true
                }
                session.flush()
            }

            10 -> {
                val eventTarget = target as EventTarget
                val index = eventTarget.index
                val error = extra as Exception?
                (payload as EngineListener).onError(index, eventTarget.id, error)
            }

            11 -> {
                val entry = target as PoolEntry
                val index = entry.index
                val loadData = extra as LoadData?
                (payload as Pool).onLoad(index, entry.id, loadData)
            }

            12 -> {
                // Host clients use WebReply(3) and Ext clients WebReply(4). The two pairs differ
                // only in that value and the client type.
                val params = WebReply(3)
                val client = target as Host
                client.api.reportClientCertRequest(
                    client,
                    payload as android.webkit.WebView?,
                    extra as ClientCertRequest?,
                    params
                )
            }

            13 -> {
                val params = WebReply(3)
                val client = target as Host
                client.api.reportResourceRequest(
                    client,
                    payload as android.webkit.WebView?,
                    extra as WebResourceRequest?,
                    params
                )
            }

            14 -> {
                val params = WebReply(4)
                val client = target as Ext
                client.api.reportClientCertRequest(
                    client,
                    payload as android.webkit.WebView?,
                    extra as ClientCertRequest?,
                    params
                )
            }

            15 -> {
                val params = WebReply(4)
                val client = target as Ext
                client.api.reportResourceRequest(
                    client,
                    payload as android.webkit.WebView?,
                    extra as WebResourceRequest?,
                    params
                )
            }

            16 -> {
                val relay = target as EventRelay
                val value = payload
                val error = extra as StoreException?
                if (!relay.muted) {
                    relay.listener.onEvent(value, error)
                }
            }

            17 -> {
                val store = (target as Client).store
                store.checkCallback("writeMutations")
                val local = store.local
                val stamp = Stamp(Date())
                // This is a set, so several edits to one document contribute its key only once.
                val keys = HashSet<Any?>()
                val batchData = payload as List<*>
                for (edit in batchData) {
                    edit as Edit
                    keys.add(edit.key)
                }
                val task = WriteTask(local, keys, batchData, stamp)
                // The local write runs first because its transaction assigns the batch id the
                // completion source is keyed by.
                val result = local.persistence.callInTransaction("Locally write mutations", task)
                val batchId = result.batchId
                val completionSources = store.pendingWrites
                var table = completionSources.get(store.user)
                if (table == null) {
                    table = HashMap()
                    completionSources.put(store.user, table)
                }
                // The completion source is stored under the current user and the batch id before
                // the pipeline is filled, so it is already registered when the write is sent.
                table.put(batchId, extra as TaskCompletionSource<*>?)
                store.emit(result.changes, null)
                store.remote.fillPipeline()
            }

            18 -> {
                val localStore = (target as Client).localStore
                val name = payload as String?
                val supplier = IndexedSupplier(20, localStore, name)
                val named = localStore.persistence.callInTransaction("Get named query", supplier) as NamedQuery?
                val completer = extra as TaskCompletionSource<Any?>
                // A missing named query resolves to null rather than failing the source.
                if (named != null) {
                    val bundled = named.bundled
                    val query = bundled.target
                    completer.setResult(
                        QuerySpec(
                            query.path,
                            query.group,
                            query.filters,
                            query.ordering,
                            query.limit,
                            bundled.limitType,
                            query.start,
                            query.end
                        )
                    )
                } else {
                    completer.setResult(null)
                }
            }

            19 -> {
                val reader = payload as BundleReader
                val input = reader.input
                val bundleTask = extra as BundleTask
                val engine = (target as Client).store
                val local = engine.local
                val persistence = local.persistence
                try {
                    try {
                        // The reader may already hold metadata from an earlier read. Otherwise the
                        // first element must be metadata, and anything else fails the reader and
                        // ends in the catch below.
                        var metadata = reader.metadata
                        if (metadata == null) {
                            val item = reader.next()
                            if (item !is BundleMetadata) {
                                reader.fail("Expected first element in bundle to be a metadata object")
                                // The thrown NullPointerException only exits to the catch, where
                                // the load is failed with INVALID_ARGUMENT.
                                throw NullPointerException()
                            }
                            metadata = item
                            reader.metadata = metadata
                            // Byte counting restarts after the metadata, so the deltas below cover
                            // only the elements that follow it.
                            reader.bytesRead = 0L
                        }
                        // If the store already has this bundle or a newer one, the load completes
                        // at once with the full document and byte totals and nothing is read.
                        if (persistence.callInTransaction("Has newer bundle", IndexedSupplier(23, local, metadata)) as Boolean) {
                            val documents = metadata.totalDocuments
                            val bytes = metadata.totalBytes
                            bundleTask.complete(BundleProgress(documents, documents, bytes, bytes, null, 3))
                        } else {
                            val documents = metadata.totalDocuments
                            val bytes = metadata.totalBytes
                            bundleTask.update(BundleProgress(0, documents, 0L, bytes, null, 2))
                            val bundleLoader = BundleLoader(local, metadata)
                            var prevSize = 0L
                            while (true) {
                                if (reader.metadata == null) {
                                    val item = reader.next()
                                    if (item !is BundleMetadata) {
                                        reader.fail("Expected first element in bundle to be a metadata object")
                                        throw NullPointerException()
                                    }
                                    reader.metadata = item
                                    reader.bytesRead = 0L
                                }
                                val next = reader.next()
                                if (next == null) {
                                    break
                                }
                                val newSize = reader.bytesRead
                                // Each element is charged the bytes consumed since the previous
                                // one. For example, bytesRead moving from 120 to 300 adds 180.
                                val progress = bundleLoader.add(next, newSize - prevSize)
                                // A null progress is not reported, so not every element produces
                                // an update.
                                if (progress != null) {
                                    bundleTask.update(progress)
                                }
                                prevSize = newSize
                            }
                            // Changes are emitted before the bundle is saved as loaded, and
                            // completion is reported last.
                            engine.emit(bundleLoader.apply(), null)
                            persistence.runInTransaction("Save bundle", IndexedRunnable(9, local, metadata))
                            bundleTask.complete(BundleProgress(documents, documents, bytes, bytes, null, 3))
                        }
                    } catch (e: Exception) {
                        Logger.log("Firestore", "Loading bundle failed : %s", 2, e)
                        bundleTask.fail(StoreException("Bundle failed to load", ErrorCode.INVALID_ARGUMENT, e))
                    }
                } finally {
                    try {
                        input.close()
                    } catch (e: IOException) {
                        Logger.log("SyncEngine", "Exception while closing bundle", 2, e)
                    }
                }
            }

            20 -> {
                val callback = (target as ReplyHolder).result
                // With no pending callback the error is dropped.
                if (callback != null) {
                    val message = payload as String?
                    val code = extra as Serializable?
                    callback.error(message, code, null)
                }
            }

            21 -> {
                val localStore = target as LocalStore
                val targetIds = localStore.targetIds
                val targetId = targetIds.next
                // Ids from this counter step by 2. For example, next = 4 gives this target 4 and
                // leaves 6, so every id keeps the starting parity.
                targetIds.next = 2 + targetId
                val holder = payload as TargetHolder
                holder.targetId = targetId
                // The change records the persistence sequence current at allocation time, and it
                // is added to the target cache under the new id.
                val sequence = localStore.persistence.delegate().currentSequence()
                val query = extra as Query?
                val change = Change(query, targetId, sequence, Purpose.LISTEN)
                holder.data = change
                localStore.targetCache.add(change)
            }

            22 -> {
                val container = target as ViewGroup
                val effect = extra as AnimationEffect
                // The view transition is ended before the operation is marked complete.
                container.endViewTransition(payload as View?)
                effect.info.operation.complete(effect)
            }

            23 -> {
                a_2.n(target as a_2?, payload as String?, extra as String?)
            }

            24 -> {
                val listener = extra as AppLovinPostbackListener?
                PostbackService.dispatchPostbackRequest(
                    target as PostbackService?,
                    payload as PostbackRequest?,
                    listener
                )
            }

            25 -> notifyLoadError()
            26 -> notifyInitError()
            27 -> evaluateScript()
            28 -> runCallTask()

            else -> {
                val dispatcher = target as EventDispatcher
                val windowIndex = dispatcher.windowIndex
                val loadData = extra as LoadData?
                (payload as MediaListener).onLoad(windowIndex, dispatcher.mediaPeriodId, loadData)
            }
        }
    }
}
