// Stand-in for androidx.core's object pool, kept by the dependency graph.
package androidx.core.util

object Pools {
    class SimplePool(val maxPoolSize: Int) : ArrayList<Any?>(maxPoolSize)
}
