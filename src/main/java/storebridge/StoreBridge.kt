/*
 * Carries the plugin's document and write requests, with merge fields given as lists of path
 * segments, and keeps one store instance per app name.
 */
package storebridge

import com.google.firebase.firestore.FirebaseFirestore

class AppInfo(@JvmField val appName: String)

class WriteOptions(@JvmField val merge: Boolean? = null, @JvmField val mergeFields: List<List<String>>? = null)

/** [source] is "server", "cache" or null for the default. */
class DocumentRequest(
    @JvmField val path: String,
    @JvmField val data: Map<*, *>? = null,
    @JvmField val options: WriteOptions = WriteOptions(),
    @JvmField val source: String? = null,
    @JvmField val timestampBehavior: String? = null
)

/** [type] is 1 get, 2 update, 3 set, 4 delete, or 0 for none. */
class WriteRequest(
    @JvmField val type: Int,
    @JvmField val path: String,
    @JvmField val data: Map<*, *>? = null,
    @JvmField val options: WriteOptions = WriteOptions()
)

object StorePlugin {
    private val instances = HashMap<String, FirebaseFirestore>()

    @JvmStatic
    @Synchronized
    fun getFirestore(app: AppInfo) = instances.getOrPut(app.appName) { FirebaseFirestore() }
}
