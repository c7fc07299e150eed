/*
 * Pairs each offer cause with a color and a text resource, and resolveOffer picks the single cause
 * to show from the two causes passed in.
 */
package fi.jalriria.localdating

enum class OfferCause(val colorRes: Int, val textRes: Int) {
    REGULAR(0, R.string.top_pick), BOOST(R.color.blue, R.string.boosted), SUPER_LIKED(R.color.orange, R.string.super_like),
    PREMIUM(R.color.black, R.string.premium), SUPER_LIKED_BY(R.color.orange, R.string.you_are_super_liked),
    GUIDE(R.color.black, R.string.guide);

    companion object {
        /**
         * The checks run in this order: own PREMIUM, other BOOST, other SUPER_LIKED (shown as
         * SUPER_LIKED_BY), then own SUPER_LIKED. So own SUPER_LIKED with other BOOST gives BOOST,
         * and GUIDE is never returned.
         */
        fun resolveOffer(ownOfferCause: OfferCause, otherOfferCause: OfferCause) = when {
            ownOfferCause == PREMIUM -> PREMIUM
            otherOfferCause == BOOST -> BOOST
            otherOfferCause == SUPER_LIKED -> SUPER_LIKED_BY
            ownOfferCause == SUPER_LIKED -> SUPER_LIKED
            else -> REGULAR
        }
    }
}
