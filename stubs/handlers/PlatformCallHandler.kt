// Stand-in for Flutter's MethodCallHandler, joined with j5.m_2 so that a channel can deliver calls to it.
package handlers

import replies.PlatformResult
import shared.PlatformCall

interface PlatformCallHandler : j5.m_2 {
    fun onMethodCall(call: PlatformCall, result: PlatformResult)

    override fun l(call: i3.x7, o: i5.o_2) = onMethodCall(call, o as PlatformResult)
}
