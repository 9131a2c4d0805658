package media

import load.LoadData

/** A media period's id: equal when its uid is equal. */
data class Item(val uid: Any?)

fun interface MediaListener {
    fun onLoad(windowIndex: Int, item: Item?, loadData: LoadData?)
}
