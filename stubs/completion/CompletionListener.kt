// Stand-in for a library's completion callback.
package completion

interface CompletionListener {
    fun onComplete(error: Throwable?)
}
