package fi.jalriria.iap

/**
 * Subscription state shown by a buy wall: not subscribed, subscribed, or not known yet.
 */
enum class SubscriptionState {
    NOT_SUBSCRIBED,
    SUBSCRIBED,
    LOADING
}
