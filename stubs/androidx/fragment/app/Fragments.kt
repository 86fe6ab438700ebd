// Stand-in for androidx.fragment: a fragment, its manager, its state manager and the view model that keeps
// retained fragments.
package androidx.fragment.app

import android.util.Log
import app.messaging.background.BackgroundMessagingHelper

class Fragment(val mWho: String) {
    var mAdded = false
    var mRetainInstance = false
    val mChildFragmentManager = FragmentManager()

    override fun toString() = "Fragment{$mWho}"
}

class FragmentManager {
    val mFragmentStore = BackgroundMessagingHelper(0)

    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}

class FragmentStateManager(val fragment: Fragment)

class FragmentManagerViewModel {
    val retained = ArrayList<Fragment>()

    fun removeRetainedFragment(fragment: Fragment) {
        if (!retained.contains(fragment)) retained.add(fragment)
    }
}
