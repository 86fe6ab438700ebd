// Stand-in for a task's success action: hands the result to its block.
package taskactions

class SuccessAction(val block: (Any?) -> Unit) {
    fun invoke(result: Any?) = block(result)
}
