// Stand-in for a library's tagged holder: carries one value; kind 7 is a surface producer's callback.
package holders

import io.flutter.view.TextureRegistry

class TaggedHolder(val kind: Int, val value: Any?) : TextureRegistry.SurfaceProducer.Callback
