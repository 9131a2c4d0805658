// Stand-in for the AppLovin ad view: keeps the event it is handed with its receiver.
package com.applovin.impl.adview

class a_2 {
    @JvmField var event: String? = null
    @JvmField var receiver: String? = null

    companion object {
        @JvmStatic
        fun n(view: a_2?, event: String?, receiver: String?) {
            view!!.event = event
            view.receiver = receiver
        }
    }
}
