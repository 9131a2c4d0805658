package tracking

import collect.Entries
import media.Item
import player.ContextRef
import player.Setup

/** Tracks the media period queue and which of its periods a timeline holds. */
class QueueTracker {
    @JvmField var queue: List<Item> = Entries.copyOf(emptyList<Item>())
    @JvmField var playing: Item? = null
    @JvmField var reading: Item? = null
    @JvmField var current: Item? = null
    @JvmField val period = ContextRef()
    @JvmField val timelines = HashMap<Item, List<Any?>>()

    fun updateTimelines(timeline: List<Any?>) {
        timelines.clear()
        for (item in queue + listOfNotNull(playing, reading, current)) {
            if (item.uid in timeline) timelines[item] = timeline
        }
    }

    companion object {
        /** The entry, of the queue or else the playing one, for the period the player is at, or null. */
        @JvmStatic
        fun findCurrent(player: Setup, queue: Entries, playing: Item?, period: ContextRef?): Item? {
            period!!.uid = player.currentTimeline().getOrNull(player.currentPeriodIndex())
            return queue.firstOrNull { it.uid == period.uid } ?: playing?.takeIf { it.uid == period.uid }
        }
    }
}
