/*
 * Holds a viewer count that Gson maps from the viewers field; @Keep protects it from code
 * shrinking.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ViewersResponse(@SerializedName("viewers") val viewers: Int)
