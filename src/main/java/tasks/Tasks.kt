package tasks

import bundle.BundleMetadata
import com.google.android.gms.tasks.Task
import local.LocalStore

/** A transaction's work; [kind] selects what [run] does to [target] with [arg]. */
class IndexedRunnable(private val kind: Int, private val target: Any?, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            9 -> {
                val metadata = arg as BundleMetadata
                (target as LocalStore).bundles[metadata.id] = metadata
            }
        }
    }
}

fun interface TaskSupplier {
    fun call(): Task<*>
}
