// Stand-in for a collection library's int-capacity pool, kept by the dependency graph.
package h0

class f_2(val capacity: Int) : ArrayList<Any?>(capacity)
