// Stand-in for Flutter's MethodChannel.Result under a second name.
package replies

import io.flutter.plugin.common.MethodChannel

interface PlatformResult : MethodChannel.Result
