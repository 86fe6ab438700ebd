package permissioncallbacks

import receivers.UsbPermissionReceiver
import replies.PlatformResult

class PermissionResultCallback(val kind: Int, val receiver: UsbPermissionReceiver, val result: PlatformResult)
