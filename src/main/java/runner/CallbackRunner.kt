/*
 * Calls the given function at once on the caller's thread.
 */
package runner

object CallbackRunner {
    fun run(callback: () -> Unit) = callback()
}
