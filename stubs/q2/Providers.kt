// Stand-in for a dependency-injection library's provider (c_2) and factory (b_2).
package q2

fun interface c_2 {
    fun get(): Any?
}

interface b_2 : c_2 {
    override fun get(): Any
}
