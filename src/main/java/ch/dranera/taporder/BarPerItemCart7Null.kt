/*
 * Content-type function that returns null for every argument.
 */
package ch.dranera.taporder

object BarPerItemCart7Null : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
