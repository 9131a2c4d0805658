package app.dispatch

import com.google.android.gms.internal.measurement.Analytics

/** The analytics plugin's service. */
class Service(@JvmField val analytics: Analytics)
