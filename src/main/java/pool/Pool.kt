/*
 * A load's index and period id, and the Pool listener that receives them with its load data.
 */
package pool

import load.LoadData
import media.Item

class PoolEntry(@JvmField val index: Int, @JvmField val id: Item?)

fun interface Pool {
    fun onLoad(index: Int, id: Item?, loadData: LoadData?)
}
