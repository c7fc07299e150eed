package app.ui

import android.content.Context

object DisplayUnits {
  // The added 0.5f rounds to the nearest pixel when the caller truncates to Int
  @JvmStatic
  fun spToPx(sp: Float, context: Context): Float {
    // scaledDensity follows the user's font size setting, so the pixel result grows with it.
    return sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f
  }
}
