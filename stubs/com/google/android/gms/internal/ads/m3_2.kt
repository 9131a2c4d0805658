// Stand-in for the ads SDK's media event dispatcher: [b] is the source index and [c] the media period id.
package com.google.android.gms.internal.ads

import media.Item

class m3_2(@JvmField val b: Int, @JvmField val c: Item?)
