package fi.jalriria.localdating

import androidx.annotation.Keep

/**
 * subscription may be null, while items is declared non-null.
 */
@Keep
data class SubscriptionResponse(
    @field:v9.c_2("items") val items: List<ItemResponse>,
    @field:v9.c_2("subscription") val subscription: Subscription?
)
