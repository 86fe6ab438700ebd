// Stand-in for sqflite's operation result.
package r4

interface c_2 {
    fun b(details: Any?, message: String?)

    fun success(result: Any?)
}
