package app.ui

/**
 * Both flags are read-only here; implementations decide when they change and how they relate.
 */
interface ViewState {
  fun isEnabled(): Boolean
  fun isReady(): Boolean
}
