// Stand-in for a collection library's int-capacity map, here the dependency graph's edges.
package d0

class j_2<K, V>(capacity: Int) : HashMap<K, V>(capacity)
