// Stand-in for sqflite's operation result.
package com.tekartik.sqflite.operation

interface OperationResult {
    fun error(details: Any?, message: String?)

    fun success(result: Any?)
}
