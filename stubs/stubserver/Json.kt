/*
 * Stand-in for the app's REST server (the real one can't be had here): the JSON answers of the
 * stub server, in the shapes that the app's response classes read (fi.jalriria.localdating
 * *Response, BoostDetails, Subscription, ItemResponse; field names as their @SerializedName).
 */
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date

/** Builds each answer as a JSON object; null fields are left out, which the app reads as null. */
object Json {
    /** The date format of MainApplication.gson. */
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()

    private fun obj(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*fields)

    /** ItemResponse. */
    fun item(item: Pair<Int, Int>) = obj("itemId" to item.first, "uses" to item.second, "nextAvailableAt" to null)

    /** ItemErrorResponse, the body of a 402. */
    fun itemError(items: List<Pair<Int, Int>>, error: String) = obj("items" to items.map { item(it) }, "error" to error)

    /** An error body with its reason. */
    fun error(error: String) = obj("error" to error)

    /** MatchConfigurationResponse: the stored profile. */
    fun matchConfiguration(p: Profile) = obj(
        "name" to p.name,
        "birth_date" to p.birthDate,
        "gender" to p.gender,
        "match_gender" to p.matchGender,
        "min_age" to p.minAge,
        "max_age" to p.maxAge,
        "distance" to p.distance,
        "email" to p.email,
        "email_consent" to p.emailConsent,
        "photos" to p.photos,
        "description" to p.description
    )

    /** AuthenticationResponse. */
    fun authentication(p: Profile) = obj(
        "access_token" to p.accessToken,
        "profile_id" to p.id,
        "profile" to matchConfiguration(p)
    )

    /** PhotoResponse. */
    fun photo(id: String) = obj("id" to id)

    /** The fields that OfferResponse and MatchResponse share, for other seen by the user. */
    private fun card(id: String, other: Profile, distance: Double, cause: Int, createdAt: Date) = obj(
        "id" to id,
        "name" to other.name,
        "age" to other.age(Date()),
        "photo" to other.photos.firstOrNull().orEmpty(),
        "photos" to other.photos,
        "description" to other.description,
        "distance" to distance.toFloat(),
        "cause" to cause,
        "created_at" to createdAt
    )

    /** OfferResponse of a served offer (created_at: when it was offered). */
    fun offer(o: ServedOffer) = card(o.profile.id, o.profile, o.distance, o.cause, Date()) + ("like_count" to 0)

    /** OfferResponse of a liker (created_at: when it last liked; like_count: how many times). */
    fun liker(state: State, me: Profile, l: Liker) =
        card(l.profile.id, l.profile, state.distanceBetween(me, l.profile), state.causeOf(me, l.profile), l.lastLiked) + ("like_count" to l.likes)

    /** MatchResponse, as the user sees the match. */
    fun match(state: State, me: Profile, m: Match): Map<String, Any?> {
        val other = state.profiles.getValue(m.other(me.id))
        return card(m.id, other, state.distanceBetween(me, other), m.causes[me.id] ?: 0, m.createdAt)
    }

    /** MessageResponse, as the user sees the message. */
    fun message(state: State, me: Profile, m: Message) = obj(
        "id" to m.id,
        "match" to match(state, me, state.matchById(m.matchId)!!),
        "message" to m.text,
        "photo" to m.photoId,
        "created_at" to m.createdAt,
        "own" to (m.senderId == me.id)
    )

    /** ActionMatchResponse. */
    fun actionMatch(match: Map<String, Any?>?, items: List<Pair<Int, Int>>) =
        obj("match" to match, "items" to items.map { item(it) })

    /** BoostDetails. */
    fun boost(b: Boost) = obj("start" to b.start, "end" to b.end, "multiplier" to b.multiplier)

    /** BoostResponse. */
    fun boostResponse(b: Boost, items: List<Pair<Int, Int>>) = obj("boost" to boost(b), "items" to items.map { item(it) })

    /** ViewersResponse. */
    fun viewers(count: Int) = obj("viewers" to count)

    /** SubscriptionResponse: items and the subscription (left out when there is none). */
    fun subscription(items: List<Pair<Int, Int>>, expiry: Date?) =
        obj("items" to items.map { item(it) }, "subscription" to expiry?.let { obj("expires_at" to it) })
}
