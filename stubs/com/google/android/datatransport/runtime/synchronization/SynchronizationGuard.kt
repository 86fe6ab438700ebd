// Stand-in for datatransport's synchronization guard type.
package com.google.android.datatransport.runtime.synchronization

open class SynchronizationGuard
