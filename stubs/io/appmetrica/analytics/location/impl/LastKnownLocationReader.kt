// Stand-in for AppMetrica's last-known-location reader for one provider.
package io.appmetrica.analytics.location.impl

import android.location.Location
import android.location.LocationManager

class LastKnownLocationReader(val provider: String) {
    companion object {
        @JvmStatic
        fun getLastKnownLocation(reader: LastKnownLocationReader, manager: LocationManager): Location? =
            manager.getLastKnownLocation(reader.provider)
    }
}
