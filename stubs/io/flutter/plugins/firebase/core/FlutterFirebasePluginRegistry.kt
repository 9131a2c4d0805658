// Stand-in for the Flutter Firebase core plugin registry: the Flutter engine and its plugins are not rebuilt.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import platform.AppInstance

fun interface FlutterFirebasePlugin {
    fun getPluginConstantsForFirebaseApp(app: AppInstance): Task<Map<String, Any?>>
}

object FlutterFirebasePluginRegistry {
    private val plugins = HashMap<String, FlutterFirebasePlugin>()

    @JvmStatic
    @Synchronized
    fun registerPlugin(name: String, plugin: FlutterFirebasePlugin) {
        plugins[name] = plugin
    }

    /** Waits for each registered plugin's constants, so it must not run on the main thread. */
    @JvmStatic
    @Synchronized
    fun getPluginConstantsForFirebaseApp(app: AppInstance): Task<Map<String, Any?>> =
        Tasks.forResult(plugins.mapValues { Tasks.await(it.value.getPluginConstantsForFirebaseApp(app)) })
}
