package common

/**
 * The texts of a paywall dialog: its [title] and [description], the [premiumOfferTitle] of the
 * premium offer it makes (no offer when null) and the [help] line at its bottom.
 */
class PaywallOptions private constructor(
    val title: String,
    val description: String,
    val premiumOfferTitle: String?,
    val help: String
) {
    class Builder(
        private val title: String,
        private val description: String,
        private val premiumOfferTitle: String?,
        private val help: String
    ) {
        /**
         * A paywall without a premium offer.
         */
        constructor(title: String, description: String, help: String) : this(title, description, null, help)

        fun build(): PaywallOptions = PaywallOptions(title, description, premiumOfferTitle, help)
    }
}
