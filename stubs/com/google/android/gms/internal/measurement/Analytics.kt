// Stand-ins for the analytics SDK, a service that cannot be had: its entry, its engine and its event runnable.
package com.google.android.gms.internal.measurement

// Stands in for the SDK's entry.
class Analytics {
    @JvmField val engine = AnalyticsEngine()
}

// Stands in for the SDK's engine: runs what it is handed and keeps the events recorded.
class AnalyticsEngine {
    @JvmField val events = ArrayList<String?>()

    fun execute(runnable: Runnable) = runnable.run()
}

// Stands in for the SDK's runnable that records an event in the engine.
class LogEventRunnable(private val engine: AnalyticsEngine, private val event: String?, kind: Int) : Runnable {
    override fun run() {
        engine.events.add(event)
    }
}
