package web

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger

/** Reports the WebView clients' events to the Dart side. */
class ClientApi(private val messenger: BinaryMessenger) {
    fun reportClientCertRequest(client: Any, view: WebView?, request: ClientCertRequest?, reply: WebReply) =
        messenger.send("WebViewClient.clientCertRequest", listOf(client, view, request), reply)

    fun reportResourceRequest(client: Any, view: WebView?, request: WebResourceRequest?, reply: WebReply) =
        messenger.send("WebViewClient.resourceRequest", listOf(client, view, request), reply)
}

class Host(@JvmField val api: ClientApi)

class Ext(@JvmField val api: ClientApi)

/** The reply to a report; for kinds 3 and 4 it carries nothing to act on. */
class WebReply(@JvmField val kind: Int) : BinaryMessenger.Reply {
    override fun reply(response: Any?) {}
}
