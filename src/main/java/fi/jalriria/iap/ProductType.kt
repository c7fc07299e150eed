package fi.jalriria.iap

/**
 * The kind of product a purchase is for: a subscription, or an in-app item (one-time or
 * consumable).
 */
enum class ProductType {
    SUBSCRIPTION,
    ITEM
}
