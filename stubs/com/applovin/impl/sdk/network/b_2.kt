// Stand-ins for the AppLovin postback service (b_2) and its postback request (d_2): the service keeps each request with its listener.
package com.applovin.impl.sdk.network

import com.applovin.sdk.AppLovinPostbackListener

class d_2

class b_2 {
    @JvmField val postbacks = ArrayList<Pair<d_2?, AppLovinPostbackListener?>>()

    companion object {
        @JvmStatic
        fun f(service: b_2?, request: d_2?, listener: AppLovinPostbackListener?) {
            service!!.postbacks.add(request to listener)
        }
    }
}
