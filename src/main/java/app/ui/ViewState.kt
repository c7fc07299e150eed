package app.ui

/**
 * The two ends of a permission round: the permissions were granted, or some are still missing.
 * The return value tells whether the call was handled.
 */
interface ViewState {
  fun onPermissionsGranted(): Boolean
  fun onPermissionsMissing(): Boolean
}
