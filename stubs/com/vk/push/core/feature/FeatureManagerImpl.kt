// Stand-in for VK push's feature manager; its device id source gives the device id.
package com.vk.push.core.feature

class FeatureManagerImpl(val deviceIdSource: DeviceIdSource)

fun interface DeviceIdSource {
    fun getDeviceIdBlocking(): String
}
