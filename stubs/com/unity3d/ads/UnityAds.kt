// Stand-ins for the Unity Ads SDK's error enums and initialization listener.
package com.unity3d.ads

class UnityAds {
    enum class UnityAdsLoadError { INTERNAL_ERROR }

    enum class UnityAdsInitializationError { INTERNAL_ERROR }
}

interface IUnityAdsInitializationListener {
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}
