// Stand-in for androidx.fragment: a fragment (w_2), its manager (K_2), its state manager (Q_2) and the
// retained-fragment holder (M_2).
package d1

import android.util.Log
import app.messaging.background.BackgroundMessagingHelper

class w_2(val e: String) {
    var k = false
    var B = false
    val u = K_2()

    override fun toString() = "Fragment{$e}"
}

class K_2 {
    val c = BackgroundMessagingHelper(0)

    companion object {
        @JvmStatic
        fun I(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}

class Q_2(val c: w_2)

class M_2 {
    val retained = ArrayList<w_2>()

    fun f(fragment: w_2) {
        if (!retained.contains(fragment)) retained.add(fragment)
    }
}
