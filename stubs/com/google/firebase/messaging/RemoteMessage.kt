// Stand-in for Firebase's RemoteMessage: a Parcelable over a Bundle.
package com.google.firebase.messaging

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Keeps only the bundle; Firebase's RemoteMessage also offers getData and getFrom.
 */
class RemoteMessage(val bundle: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(bundle)

    companion object {
        @JvmField
        val CREATOR =
            object : Parcelable.Creator<RemoteMessage> {
                override fun createFromParcel(source: Parcel) =
                    RemoteMessage(source.readBundle(RemoteMessage::class.java.classLoader)!!)

                override fun newArray(size: Int) = arrayOfNulls<RemoteMessage>(size)
            }
    }
}
