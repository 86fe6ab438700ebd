// Stand-in for the camera plugin's tagged consumer; kind 2 hears the surface request's result for its surface.
package consumers

import java.util.function.Consumer

class TaggedConsumer(val kind: Int, val value: Any?) : Consumer<Any?> {
    override fun accept(result: Any?) {
        (value as? android.view.Surface)?.release()
    }
}
