// Stand-in for AppMetrica's last-known-location reader for one provider.
package io.appmetrica.analytics.location.impl

import android.location.Location
import android.location.LocationManager

class u_2(val provider: String) {
    companion object {
        @JvmStatic
        fun a(source: u_2, manager: LocationManager): Location? = manager.getLastKnownLocation(source.provider)
    }
}
