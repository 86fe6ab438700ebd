// Stand-in for a collection library's int-capacity map.
package W

class n_2<K, V>(capacity: Int) : HashMap<K, V>(capacity)
