/*
 * An event's index and period id, and the listener that receives them together with an error.
 */
package engine

import media.Item

class EventTarget(@JvmField val index: Int, @JvmField val id: Item?)

fun interface EngineListener {
    fun onError(index: Int, id: Item?, error: Exception?)
}
