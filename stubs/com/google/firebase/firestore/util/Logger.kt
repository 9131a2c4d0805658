// Stand-in for the Firestore SDK's logger, which kind 19 calls: writes the formatted message to android.util.Log.
package com.google.firebase.firestore.util

import android.util.Log

object Logger {
    /** Level 2 is a warning, anything else a debug message. */
    @JvmStatic
    fun log(tag: String, format: String, level: Int, vararg args: Any?) {
        Log.println(if (level == 2) Log.WARN else Log.DEBUG, tag, String.format(format, *args))
    }
}
