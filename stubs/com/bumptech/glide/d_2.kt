// Stand-in for the logger that kind 19 calls: writes the formatted message to android.util.Log.
package com.bumptech.glide

import android.util.Log

object d_2 {
    /** Level 2 is a warning, anything else a debug message. */
    @JvmStatic
    fun g(tag: String, format: String, level: Int, vararg args: Any?) {
        Log.println(if (level == 2) Log.WARN else Log.DEBUG, tag, String.format(format, *args))
    }
}
