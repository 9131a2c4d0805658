// Stand-in for the ads SDK's media event dispatcher.
package com.google.android.gms.internal.ads

import media.Item

class EventDispatcher(@JvmField val windowIndex: Int, @JvmField val mediaPeriodId: Item?)
