/*
 * Reads a LocalStore inside a transaction: kind 20 looks up a named query by name, and every other
 * kind tests whether a bundle is already loaded.
 */
package app.dispatch

import bundle.BundleMetadata
import java.util.function.Supplier
import local.LocalStore

/** A transaction's work; [kind] selects what [get] reads from [target] with [arg]. */
class IndexedSupplier(private val kind: Int, private val target: Any?, private val arg: Any?) : Supplier<Any?> {
    override fun get(): Any? {
        val local = target as LocalStore
        return when (kind) {
            20 -> local.namedQueries[arg]
            else -> {
                val metadata = arg as BundleMetadata
                val saved = local.bundles[metadata.id]
                // If the bundle was saved at createTime 100, an offer of 90 or 100 gives true and
                // an offer of 120 gives false.
                saved != null && saved.createTime >= metadata.createTime
            }
        }
    }
}
