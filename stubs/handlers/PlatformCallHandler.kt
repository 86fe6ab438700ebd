// Stand-in for Flutter's MethodCallHandler, joined with MethodChannel.MethodCallHandler so that a channel can
// deliver calls to it.
package handlers

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import replies.PlatformResult
import shared.PlatformCall

interface PlatformCallHandler : MethodChannel.MethodCallHandler {
    fun onMethodCall(call: PlatformCall, result: PlatformResult)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
        onMethodCall(call as PlatformCall, result as PlatformResult)
}
