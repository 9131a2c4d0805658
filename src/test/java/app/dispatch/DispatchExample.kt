/*
 * Runs two document requests for one app, the first carrying data, each on its own thread. It then
 * runs a page transition on the main looper and prints each reply.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import corebridge.ResultCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import page.AnimationEffect
import page.Page
import storebridge.AppInfo
import storebridge.DocumentRequest

/** Runs a few kinds in their host and prints what came back; `mvn -q test -Dtest=DispatchExample`. */
@RunWith(RobolectricTestRunner::class)
class DispatchExample {
    /**
     * Prints whichever answer each request gives, success or error.
     */
    private val printer = object : ResultCallback {
        override fun success(result: Any?) = println("success: $result")
        override fun error(message: String?, code: Any?, details: Any?) = println("error $code: $message")
    }

    @Test fun run() {
        val app = AppInfo("example")
        // Each thread is joined before the next starts, so the two requests run in order.
        for (task in listOf(
            TaskRunnable(app, DocumentRequest("cities/paris", mapOf("name" to "Paris", "population" to 2100000)), printer, 5),
            TaskRunnable(DocumentRequest("cities/paris"), app, printer, 6)
        )) Thread(task).apply { start(); join() }
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val page = Page()
        // Posts kind 22 with a null child and a fresh page's effect; idle runs it before the page
        // state is printed.
        Handler(Looper.getMainLooper()).post(TaskRunnable(container, null, AnimationEffect(page), 22))
        shadowOf(Looper.getMainLooper()).idle()
        println("page transition complete: ${page.isComplete}")
    }
}
