// Stand-in for VK push's remote config: a.b holds the data once init has filled it.
package com.vk.push.core.remote.config.omicron

class Data(val segments: Map<String, String>)

class Omicron {
    val a = State()

    fun init(data: Data) {
        a.b = data
    }

    class State {
        var b: Data? = null
    }
}
