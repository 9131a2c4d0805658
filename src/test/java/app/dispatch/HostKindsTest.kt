/*
 * Drives TaskRunnable with one kind after another, each against a small host object, and checks
 * the host's state or the values handed to its listeners. received collects what listeners get, in
 * call order, so tests that share it assert one flat list. Some kinds run on a thread that is
 * joined, or are posted to the main looper and idled, so they finish before the assertions.
 */
package app.dispatch

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import bridge.ReplyHolder
import collect.Items
import com.applovin.impl.adview.a_2
import com.applovin.impl.sdk.network.PostbackRequest
import com.applovin.impl.sdk.network.PostbackService
import com.applovin.sdk.AppLovinPostbackListener
import com.google.android.gms.internal.ads.EventDispatcher
import com.google.android.gms.internal.measurement.Analytics
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.ads.operation.load.LoadOperationState
import corebridge.CorePlugin
import corebridge.InitializeResponse
import corebridge.ResultCallback
import engine.EngineListener
import engine.EventTarget
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.util.concurrent.Executor
import load.LoadData
import media.Item
import media.MediaListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import page.AnimationEffect
import page.Page
import platform.AppInstance
import platform.Options
import player.Collector
import player.Config
import player.Setup
import pool.Pool
import pool.PoolEntry
import session.Owner
import session.Request
import session.Session
import tasks.TaskSupplier
import web.ClientApi
import web.Ext
import web.Host

@RunWith(RobolectricTestRunner::class)
class HostKindsTest {
    private val received = ArrayList<Any?>()

    private fun receive(vararg values: Any?) {
        received.addAll(values)
    }

    @Test fun analyticsEventIsHandedToTheEngine() {
        val service = Service(Analytics())
        val tcs = TaskCompletionSource<Any?>()
        // Kind 0 passes the event to the service's engine and completes the task with success.
        TaskRunnable(service, "event", tcs, 0).run()
        assertEquals(listOf("event"), service.analytics.engine.events)
        assertTrue(tcs.task.isSuccessful)
    }

    @Test fun queueUpdateKeepsPlayingAndCurrentForAnEmptyList() {
        val player = object : Setup {
            // Index 1 in this timeline puts the player at period uid "b".
            override fun currentTimeline() = listOf("a", "b", "c")
            override fun currentPeriodIndex() = 1
        }
        val config = Config(Collector(player))
        val tracker = config.collector.tracker
        val (a, b, outside, reading) = listOf("a", "b", "x", "c").map(::Item)
        // The queue's first item becomes playing, the given item becomes reading, and the entry
        // with uid "b" becomes current. "x" gets no timeline because the player's timeline lacks
        // it.
        TaskRunnable(config, Items(a, b, outside), reading, 1).run()
        assertEquals(listOf(a, reading, b), listOf(tracker.playing, tracker.reading, tracker.current))
        assertEquals(setOf(a, b, reading), tracker.timelines.keys)
        // An empty queue with a null reading item keeps the earlier playing and current items.
        TaskRunnable(config, Items(), null, 1).run()
        assertEquals(listOf(a, b), listOf(tracker.playing, tracker.current))
        assertTrue(tracker.queue.isEmpty())
    }

    @Test fun startUpReplyOrFailureForADeletedApp() {
        val options = Options("key", "id", "sender", "project")
        val app = AppInstance("app", options, true)
        // The registered task's constants show up in the response keyed by the plugin's name.
        FlutterFirebasePluginRegistry.registerPlugin("plugin") { Tasks.forResult(mapOf("c" to 1)) }
        val reply = {
            val tcs = TaskCompletionSource<Any?>()
            Thread(TaskRunnable(null, app, tcs, 2)).apply { start(); join() }
            tcs.task
        }
        val response = reply().result as InitializeResponse
        assertEquals(listOf("app", CorePlugin.convertOptions(options), true, mapOf("plugin" to mapOf("c" to 1))),
            listOf(response.name, response.options, response.dataCollectionEnabled, response.pluginConstants))
        app.delete()
        // Once the app is deleted, the reply fails with IllegalStateException instead of giving a
        // response.
        assertTrue(reply().exception is IllegalStateException)
    }

    @Test fun stateIsSavedAndFlushed() {
        val session = Session()
        val owner = Owner(session)
        var state: Any? = "state"
        val request = object : Request {
            override fun id() = "id"
            override fun currentState() = state
        }
        // Kind 9 saves the request's state under its id and stores the key on the owner's entry.
        // It then flushes, so saved becomes {id: state}.
        TaskRunnable(owner, "key", request, 9).run()
        assertEquals(mapOf("id" to "state"), session.saved)
        assertEquals("key", owner.holder.value.key)
        val saved = session.saved
        state = null
        TaskRunnable(owner, "key", request, 9).run()
        // The same map instance means no new copy was flushed, and dirty stays false.
        assertSame(saved, session.saved)
        assertFalse(session.dirty)
    }

    @Test fun listenersGetTheirArgumentsInPlace() {
        val item = Item("i")
        val error = Exception()
        val loadData = LoadData()
        // Kinds 10, 11 and 99 call each listener with the host's index and id, followed by the
        // third argument.
        TaskRunnable(EventTarget(3, item), EngineListener(::receive), error, 10).run()
        TaskRunnable(PoolEntry(4, item), Pool(::receive), loadData, 11).run()
        TaskRunnable(EventDispatcher(5, item), MediaListener(::receive), loadData, 99).run()
        // receive flattens all three calls into one list: index, id, then the error or load data.
        assertEquals(listOf(3, item, error, 4, item, loadData, 5, item, loadData), received)
    }

    @Test fun webViewClientsReportToTheDartSide() {
        val messenger = BinaryMessenger()
        val api = ClientApi(messenger)
        val host = Host(api)
        val ext = Ext(api)
        val view = android.webkit.WebView(RuntimeEnvironment.getApplication())
        // Kinds 12 and 13 on Host, and 14 and 15 on Ext, report a certificate request and then a
        // resource request, each with a null request.
        for ((client, kind) in listOf(host to 12, host to 13, ext to 14, ext to 15)) TaskRunnable(client, view, null, kind).run()
        val expected = listOf(host, ext).flatMap { client ->
            listOf("clientCertRequest", "resourceRequest").map { "WebViewClient.$it" to listOf(client, view, null) }
        }
        assertEquals(expected, messenger.messages)
    }

    @Test fun pendingReplyGetsTheError() {
        val holder = ReplyHolder()
        // With no reply set, this call reaches nobody, so received holds only the second call's
        // error.
        TaskRunnable(holder, "message", "code", 20).run()
        holder.result = object : ResultCallback {
            override fun success(result: Any?) = receive(result)
            override fun error(message: String?, code: Any?, details: Any?) = receive(message, code, details)
        }
        TaskRunnable(holder, "message", "code", 20).run()
        // The error carries the message and code, with null details.
        assertEquals(listOf("message", "code", null), received)
    }

    @Test fun pageTransitionEndsOnTheMainLooper() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val child = View(activity)
        activity.setContentView(container)
        container.addView(child)
        // startViewTransition keeps the removed child attached until the transition ends.
        container.startViewTransition(child)
        container.removeView(child)
        assertTrue(child.isAttachedToWindow)
        val page = Page()
        Handler(Looper.getMainLooper()).post(TaskRunnable(container, child, AnimationEffect(page), 22))
        // idle runs the posted kind 22, which detaches the child and completes the effect, leaving
        // no running effect on the page.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(child.isAttachedToWindow)
        assertTrue(page.isComplete)
    }

    @Test fun adCallbacksReachTheirSdks() {
        val adView = a_2()
        // Kinds 23 to 27 each forward their two arguments to an ad SDK callback or object; the
        // assertions read them back from that object.
        TaskRunnable(adView, "event", "receiver", 23).run()
        assertEquals(listOf("event", "receiver"), listOf(adView.event, adView.receiver))
        val service = PostbackService()
        val postback = PostbackRequest()
        val listener = object : AppLovinPostbackListener {}
        TaskRunnable(service, postback, listener, 24).run()
        assertEquals(listOf(postback to listener), service.postbacks)
        val state = LoadOperationState()
        TaskRunnable(state, UnityAds.UnityAdsLoadError.INTERNAL_ERROR, "load", 25).run()
        assertEquals(listOf(UnityAds.UnityAdsLoadError.INTERNAL_ERROR, "load"), listOf(state.error, state.message))
        val initListener = object : IUnityAdsInitializationListener {
            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) =
                receive(error, message)
        }
        TaskRunnable(initListener, UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "init", 26).run()
        assertEquals(listOf(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "init"), received)
        val webView = com.unity3d.services.core.webview.WebView(RuntimeEnvironment.getApplication())
        // Kind 27 evaluates the given script in the WebView.
        TaskRunnable(webView, "run()", null, 27).run()
        assertEquals("run()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test fun chainedTaskForwardsResultOrException() {
        // Runs each continuation inline, so every chained task is complete as soon as run returns.
        val direct = Executor { it.run() }
        val error = Exception()
        val chain = { supplier: TaskSupplier -> TaskCompletionSource<Any?>().also { TaskRunnable(supplier, direct, it, 28).run() }.task }
        assertEquals(5, chain { Tasks.forResult(5) }.result)
        assertSame(error, chain { Tasks.forException<Int>(error) }.exception)
        // A supplier that throws fails the task with that same exception.
        assertSame(error, chain { throw error }.exception)
    }
}
