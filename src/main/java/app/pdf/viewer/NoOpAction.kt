/*
 * Function object that does nothing when invoked, shared as one instance.
 */
package app.pdf.viewer

internal class NoOpAction() : () -> Unit {
    override operator fun invoke() { }

    companion object {
        val instance = NoOpAction()
    }
}
