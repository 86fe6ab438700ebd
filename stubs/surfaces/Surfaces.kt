// Stand-in for CameraX's settable future and surface output, which keep the completer they are given.
package surfaces

import futureadapter.Completer

class SettableResult {
    var completer: Completer<Any?>? = null
}

class SurfaceOutput {
    var closeCompleter: Completer<Any?>? = null
}
