// Stand-in for Firebase's RemoteMessage: a Parcelable over a Bundle.
package j4

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class x_2(val bundle: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(bundle)

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<x_2> {
                override fun createFromParcel(source: Parcel) = x_2(source.readBundle(x_2::class.java.classLoader)!!)

                override fun newArray(size: Int) = arrayOfNulls<x_2>(size)
            }
    }
}
