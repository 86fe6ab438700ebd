// Stand-in for Flutter's MethodCall: a method name and its arguments (io.flutter.plugin.common.MethodCall is the same call under its
// other name).
package shared

open class PlatformCall(
    @JvmField val method: Any?,
    @JvmField val arguments: Any?,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
