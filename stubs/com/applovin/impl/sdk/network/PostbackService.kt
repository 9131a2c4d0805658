// Stand-ins for the AppLovin postback service and its postback request: the service keeps each request with its listener.
package com.applovin.impl.sdk.network

import com.applovin.sdk.AppLovinPostbackListener

class PostbackRequest

class PostbackService {
    @JvmField val postbacks = ArrayList<Pair<PostbackRequest?, AppLovinPostbackListener?>>()

    companion object {
        @JvmStatic
        fun dispatchPostbackRequest(service: PostbackService?, request: PostbackRequest?, listener: AppLovinPostbackListener?) {
            service!!.postbacks.add(request to listener)
        }
    }
}
