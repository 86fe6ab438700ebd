// Stand-in for VK push's device id provider.
package com.vk.push.core.remote.config.omicron.deviceid

interface DeviceIdProvider {
    fun getDeviceId(): String
}
