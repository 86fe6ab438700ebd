// Stand-in for VK push's feature manager; e gives the device id.
package com.vk.push.core.feature

class FeatureManagerImpl(val e: DeviceIdSource)

fun interface DeviceIdSource {
    fun getDeviceIdBlocking(): String
}
