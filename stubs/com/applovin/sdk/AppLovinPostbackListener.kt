// Stand-in for the AppLovin SDK's postback listener, which the caller implements.
package com.applovin.sdk

interface AppLovinPostbackListener
