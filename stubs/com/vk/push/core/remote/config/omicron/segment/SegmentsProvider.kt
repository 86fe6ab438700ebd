// Stand-in for VK push's segments provider.
package com.vk.push.core.remote.config.omicron.segment

interface SegmentsProvider {
    fun getSegments(): Map<String, String>
}
