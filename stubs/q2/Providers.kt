// Stand-in for a dependency-injection library's factory: a provider that always gives a value.
package q2

interface b_2 : javax.inject.Provider<Any>
