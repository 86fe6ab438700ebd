// Stand-in for Flutter's MethodCall under a second name: a method name and its arguments.
package shared

open class PlatformCall(
    @JvmField val method: Any?,
    @JvmField val arguments: Any?,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
