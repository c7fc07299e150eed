package fi.jalriria.localdating

/**
 * Tag of every network work request; MainActivity watches it to show the refresh spinner.
 */
const val LOADING_WORK_TAG = "loading_work_tag"

/**
 * Tag of the work that may answer 402 (payment required): super like, force match and boost.
 */
const val PURCHASE_REQUIRED_TAG = "purchase_required"
