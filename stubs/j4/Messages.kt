// Stand-in for Firebase's RemoteMessage (x_2, a Parcelable over a Bundle) and datatransport's uploader (y_2).
package j4

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.Executor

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

class y_2(val executor: Executor, val store: v2.d, val scheduler: j0.c_2, val guard: w2.c_2, val kind: Int)
