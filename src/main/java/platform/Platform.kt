/*
 * Holds an app's options and data collection flag; after delete, checkNotDeleted throws
 * IllegalStateException.
 */
package platform

import java.util.Date

class Stamp(@JvmField val date: Date)

class Options(val apiKey: String, val appId: String, val messagingSenderId: String, val projectId: String)

class AppInstance(val name: String?, val options: Options, private val dataCollectionEnabled: Boolean) {
    private var deleted = false

    fun isDataCollectionEnabled() = dataCollectionEnabled

    fun checkNotDeleted() = check(!deleted) { "FirebaseApp $name was deleted" }

    fun delete() {
        deleted = true
    }
}
