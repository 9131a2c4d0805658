// Stand-in for the Unity Ads load operation: keeps the error and message it fails with.
package com.unity3d.services.ads.operation.load

import com.unity3d.ads.UnityAds

class LoadOperationState {
    @JvmField var error: UnityAds.UnityAdsLoadError? = null
    @JvmField var message: String? = null

    companion object {
        @JvmStatic
        fun notifyLoadError(state: LoadOperationState?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            state!!.error = error
            state.message = message
        }
    }
}
