// Stand-in for the Unity Ads SDK properties: tells the initialization listener of a failure.
package com.unity3d.services.core.properties

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

object SdkProperties {
    @JvmStatic
    fun notifyInitError(listener: IUnityAdsInitializationListener?, error: UnityAds.UnityAdsInitializationError?, message: String?) {
        listener!!.onInitializationFailed(error, message)
    }
}
