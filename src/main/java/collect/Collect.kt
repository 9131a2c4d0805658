/*
 * Items keeps its varargs as a list; Entries.copyOf copies any list into a read-only list, so
 * later changes to the source are not seen.
 */
package collect

import media.Item

class Items(vararg items: Item) {
    private val list = items.toList()

    fun asList() = list
}

/** An unmodifiable list of media period ids. */
class Entries private constructor(list: List<Item>) : List<Item> by list {
    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun copyOf(list: List<*>) = Entries(ArrayList(list as List<Item>))
    }
}
