// Stand-in for the mobile-scanner plugin's delayed runnable; kind 17 resumes a paused detection.
package deferred

import scanner.BarcodeCamera

class DeferredRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        (target as BarcodeCamera).detectionPaused = false
    }
}
