/*
 * Carries a plugin call's reply and the start-up answer: InitializeResponse is filled field by
 * field, and convertOptions turns the app's four options into a map keyed by option name.
 */
package corebridge

import platform.Options

/** The caller's reply to one plugin call. */
interface ResultCallback {
    fun success(result: Any?)

    fun error(message: String?, code: Any?, details: Any?)
}

class InitializeResponse {
    @JvmField var name: String? = null
    @JvmField var options: Map<String, Any?>? = null
    @JvmField var dataCollectionEnabled: Boolean? = null
    @JvmField var pluginConstants: Map<String, Any?>? = null
}

object CorePlugin {
    @JvmStatic
    fun convertOptions(options: Options) = mapOf(
        "apiKey" to options.apiKey,
        "appId" to options.appId,
        "messagingSenderId" to options.messagingSenderId,
        "projectId" to options.projectId
    )
}
