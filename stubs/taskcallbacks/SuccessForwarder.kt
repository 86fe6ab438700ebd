// Stand-in for a task's success forwarder: hands the result to its block.
package taskcallbacks

class SuccessForwarder(val block: (Any?) -> Unit) {
    fun invoke(result: Any?) = block(result)
}
