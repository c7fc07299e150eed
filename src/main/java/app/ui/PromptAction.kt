/*
 * Pairs a label, built from a Context, with an action that runs on MainActivity.
 */
package app.ui

import android.content.Context
import fi.jalriria.localdating.MainActivity

data class PromptAction(
  val actionLabel: (context: Context) -> String,
  val action: (activity: MainActivity) -> Unit
)
