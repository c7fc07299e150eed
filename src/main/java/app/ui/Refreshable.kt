/*
 * A single-method contract for anything that can be asked to refresh.
 */
package app.ui

interface Refreshable {
  fun refresh()
}
