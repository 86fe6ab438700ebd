// Stand-in for datatransport's work scheduler type.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

open class WorkScheduler
