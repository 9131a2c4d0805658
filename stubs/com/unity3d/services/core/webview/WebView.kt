// Stand-in for the Unity Ads SDK's WebView: an android.webkit.WebView that evaluates the scripts it is handed.
package com.unity3d.services.core.webview

import android.content.Context
import android.webkit.ValueCallback

class WebView(context: Context) : android.webkit.WebView(context) {
    companion object {
        @JvmStatic
        fun evaluateScript(view: WebView?, script: String?, callback: ValueCallback<String>?) {
            view!!.evaluateJavascript(script!!, callback)
        }
    }
}
