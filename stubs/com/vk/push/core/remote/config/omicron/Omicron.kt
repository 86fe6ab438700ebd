// Stand-in for VK push's remote config: state.data holds the data once init has filled it.
package com.vk.push.core.remote.config.omicron

class Data(val segments: Map<String, String>)

class Omicron {
    val state = State()

    fun init(data: Data) {
        state.data = data
    }

    class State {
        var data: Data? = null
    }
}
