// Stand-in for the Flutter engine's messenger to the Dart side: keeps each message and answers with an empty reply.
package io.flutter.plugin.common

class BinaryMessenger {
    @JvmField val messages = ArrayList<Pair<String, Any?>>()

    fun interface Reply {
        fun reply(response: Any?)
    }

    fun send(channel: String, message: Any?, reply: Reply) {
        messages.add(channel to message)
        reply.reply(null)
    }
}
