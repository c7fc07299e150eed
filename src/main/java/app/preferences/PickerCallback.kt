/*
 * Contract for a picker that reports each new integer value and whether it is valid.
 */
package app.preferences

interface PickerCallback {
    fun onValueChanged(value: Int)
    fun isValid(): Boolean
}
