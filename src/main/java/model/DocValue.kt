/*
 * Stores document fields as nested string-keyed maps; reads, writes and removals walk a FieldPath
 * through them. Every map put in is deep-copied, so later changes to a caller's maps do not show
 * in the document.
 */
package model

import store.FieldPath

/** A document's fields: nested maps of values, addressed by [FieldPath]. */
@Suppress("UNCHECKED_CAST")
class DocValue(fields: Map<*, *> = emptyMap<String, Any?>()) {
    @JvmField val fields = copy(fields) as MutableMap<String, Any?>

    fun has(path: FieldPath) = parent(path, false)?.containsKey(path.segments.last()) == true

    fun get(path: FieldPath) = parent(path, false)?.get(path.segments.last())

    fun set(path: FieldPath, value: Any?) {
        parent(path, true)!![path.segments.last()] = copy(value)
    }

    fun remove(path: FieldPath) {
        parent(path, false)?.remove(path.segments.last())
    }

    /** The paths of all values that are not non-empty maps. */
    fun leaves(prefix: List<String> = emptyList(), map: Map<String, Any?> = fields): List<FieldPath> =
        map.flatMap { (name, value) ->
            if (value is Map<*, *> && value.isNotEmpty()) leaves(prefix + name, value as Map<String, Any?>)
            else listOf(FieldPath(prefix + name))
        }

    /**
     * Walks all but the last segment. On a missing or non-map step it returns null, or with create
     * it puts a new map in that place, so setting a.b to 2 over {a:1} gives {a:{b:2}}.
     */
    private fun parent(path: FieldPath, create: Boolean): MutableMap<String, Any?>? {
        var map = fields
        for (segment in path.segments.dropLast(1)) {
            map = map[segment] as? MutableMap<String, Any?>
                ?: if (create) HashMap<String, Any?>().also { map[segment] = it } else return null
        }
        return map
    }

    /**
     * Only maps are copied, into HashMaps with String keys; a non-String key throws.
     */
    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(HashMap()) { it.key as String to copy(it.value) } else value
}
