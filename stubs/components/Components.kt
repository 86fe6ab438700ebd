// Stand-in for a component registry's factory and the container it is asked from.
package components

interface InstanceContainer

interface InstanceFactory<T> {
    fun create(container: InstanceContainer): T
}
