// Stand-in for datatransport's synchronization guard type.
package w2

open class c_2
