// Stand-in for datatransport's provider type.
package j0

fun interface c_2 {
    fun get(): Any?
}
