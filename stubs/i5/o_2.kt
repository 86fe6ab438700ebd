// Stand-in for Flutter's MethodChannel.Result as the background executor sees it; a() is notImplemented().
package i5

interface o_2 : j5.n_2 {
    fun a() = notImplemented()
}
