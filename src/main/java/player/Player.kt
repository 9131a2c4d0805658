package player

import tracking.QueueTracker

/** The player: its timeline is the list of its periods' uids. */
interface Setup {
    fun currentTimeline(): List<Any?>

    fun currentPeriodIndex(): Int
}

/** A scratch period, filled with the uid of the period looked up. */
class ContextRef {
    @JvmField var uid: Any? = null
}

class Collector(@JvmField val player: Setup) {
    @JvmField val tracker = QueueTracker()
}

class Config(@JvmField val collector: Collector)
