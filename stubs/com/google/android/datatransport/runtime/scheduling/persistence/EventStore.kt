// Stand-in for datatransport's event store type.
package com.google.android.datatransport.runtime.scheduling.persistence

open class EventStore
