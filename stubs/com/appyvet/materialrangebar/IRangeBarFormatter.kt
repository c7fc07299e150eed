// Stand-in for MaterialRangeBar's com.appyvet.materialrangebar.IRangeBarFormatter (the library
// is not served by the package registries here). Only what the project calls.
package com.appyvet.materialrangebar

/**
 * Turns a tick value into the text shown on a pin.
 */
fun interface IRangeBarFormatter {
    fun format(value: String): String
}
