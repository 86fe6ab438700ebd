// Stand-in for ReLinker's logger type.
package com.getkeepsafe.relinker

class ReLinker private constructor() {
    interface Logger
}
