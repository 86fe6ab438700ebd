// Stand-in for the library loader's holder.
package h3

class b_2
