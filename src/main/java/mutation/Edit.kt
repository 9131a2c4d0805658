package mutation

import model.DocValue
import store.FieldPath

/** A precondition on the document an edit applies to: none, or that it exists or not. */
class Condition private constructor(private val mustExist: Boolean?) {
    fun matches(doc: DocValue?) = mustExist == null || mustExist == (doc != null)

    companion object {
        @JvmField val none = Condition(null)

        @JvmStatic fun exists(exists: Boolean) = Condition(exists)
    }
}

class FieldSet(@JvmField val fields: List<FieldPath>)

/**
 * One write to the document at [key]. Applying it is the rule that the local store and the
 * server share: a document that fails the condition is left as it is.
 */
abstract class Edit(@JvmField val key: String, @JvmField val condition: Condition) {
    fun applyTo(doc: DocValue?): DocValue? = if (condition.matches(doc)) change(doc) else doc

    protected abstract fun change(doc: DocValue?): DocValue?
}

class DeleteEdit(key: String, condition: Condition) : Edit(key, condition) {
    override fun change(doc: DocValue?): DocValue? = null
}

/** Replaces the whole document when [mask] is null, else writes or removes just the masked fields. */
class PatchEdit(
    key: String,
    @JvmField val value: DocValue,
    @JvmField val mask: FieldSet?,
    condition: Condition,
    @JvmField val transforms: List<*>
) : Edit(key, condition) {
    override fun change(doc: DocValue?): DocValue {
        if (mask == null) return DocValue(value.fields)
        val result = DocValue(doc?.fields ?: emptyMap<String, Any?>())
        for (path in mask.fields) {
            if (value.has(path)) result.set(path, value.get(path)) else result.remove(path)
        }
        return result
    }
}
