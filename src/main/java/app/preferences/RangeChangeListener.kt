/*
 * Contract for hearing about new left and right pin values together with their bounds.
 */
package app.preferences

interface RangeChangeListener {
    fun onRangeChanged(leftPin: Int, rightPin: Int, min:Int, max:Int)
}
