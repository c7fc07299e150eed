/*
 * Stand-in for the app's REST server (the real one can't be had here): the in-memory state of
 * the stub server and the rules that every answer is computed by (sign-in, profiles, offers,
 * answers and matches, messages, likers, items, boost, viewers, purchases, mail confirmation).
 */
package stubserver

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The item ids the app uses (ViewUtils.updateActionBadges: 3, 1, 2, 5, and its guide map: 1 is the
 * super like's guide, 3 the message guide, 5 the gift guide; 2, with no guide, is the boost).
 */
object ItemIds {
    const val SUPER_LIKE = 1
    const val BOOST = 2
    const val MESSAGE = 3
    const val GIFT = 5
    val ALL = listOf(SUPER_LIKE, BOOST, MESSAGE, GIFT)
}

/** The profile fields that register and profile send. Gender ordinals follow the app's Gender. */
class ProfileFields(
    val name: String,
    val birthDate: Date?,
    val gender: Int,
    val matchGender: Int,
    val minAge: Int,
    val maxAge: Int,
    val distance: Float,
    val email: String,
    val emailConsent: Boolean,
    val photos: List<String>,
    val description: String
)

/** One registered user. distance is the wished distance in kilometres. */
class Profile(val id: String, val uid: String, val accessToken: String, val seq: Long, val createdAt: Date) {
    var name = ""
    var birthDate: Date? = null
    var gender = 0
    var matchGender = 0
    var minAge = 18
    var maxAge = 99
    var distance = 0f
    var email = ""
    var emailConsent = false
    var photos: List<String> = emptyList()
    var description = ""
    var lat: Double? = null
    var lng: Double? = null
    var messagingToken: String? = null
    var hasAbTestCapability = false
    /** The address that was confirmed through its mail's link, if any. */
    var confirmedEmail: String? = null
    /** Item id to uses left. */
    val items = HashMap<Int, Int>()
    var subscriptionExpiry: Date? = null
    var boost: Boost? = null
    /** Times this profile was served to others as an offer. */
    var viewers = 0

    fun age(now: Date): Int {
        val birth = Calendar.getInstance().apply { time = birthDate ?: return 0 }
        val today = Calendar.getInstance().apply { time = now }
        var years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        // Month and day, not the day of the year, which a leap day shifts.
        if (today.get(Calendar.MONTH) * 32 + today.get(Calendar.DAY_OF_MONTH) <
            birth.get(Calendar.MONTH) * 32 + birth.get(Calendar.DAY_OF_MONTH)) years--
        return years
    }

    fun apply(fields: ProfileFields) {
        name = fields.name
        birthDate = fields.birthDate
        gender = fields.gender
        matchGender = fields.matchGender
        minAge = fields.minAge
        maxAge = fields.maxAge
        distance = fields.distance
        email = fields.email
        emailConsent = fields.emailConsent
        photos = fields.photos
        description = fields.description
    }
}

class Boost(val start: Date, val end: Date, val multiplier: Double)

class Photo(val id: String, val contentType: String, val bytes: ByteArray)

/** from's answer to to: "like", "nope", "super_like", "force", or "none" (the answer taken back). */
class Answer(val from: String, val to: String, val choice: String, val at: Date)

/** A match of two profiles; causes holds, per profile, the OfferCause ordinal of the offer that made it. */
class Match(val id: String, val seq: Long, val profileIds: List<String>, val createdAt: Date, val causes: Map<String, Int>) {
    fun other(profileId: String) = profileIds.first { it != profileId }
}

/** One who liked the user: the profile, how many times it liked the user, and when last. */
class Liker(val profile: Profile, val likes: Int, val lastLiked: Date)

class Message(
    val id: Long,
    val matchId: String,
    val senderId: String,
    val text: String,
    val photoId: String?,
    val createdAt: Date
)

/** A mail the server sent: to whom, and the confirm link it carries (path relative to the base URL). */
class Mail(val profileId: String, val to: String, val code: String) {
    val link: String get() = "mail/confirm?code=$code"
}

/** An offer served to a user: the other profile, its distance in kilometres and the offer's cause. */
class ServedOffer(val profile: Profile, val distance: Double, val cause: Int)

/** The outcome of an action that spends an item: done (with a match, if one was made) or refused. */
class Spent(val ok: Boolean, val match: Match?)

/**
 * The server's state. Its methods and each request take the State's own lock, so handler threads
 * see a consistent state; tests read it directly (profiles, answers, matches, messages, mails,
 * logs), inside synchronized(state) while requests may run.
 */
class State {
    val profiles = LinkedHashMap<String, Profile>()
    val answers = ArrayList<Answer>()
    val matches = ArrayList<Match>()
    val messages = ArrayList<Message>()
    val photos = HashMap<String, Photo>()
    val mails = ArrayList<Mail>()
    val logs = ArrayList<String>()
    /** Purchase token to the profile that used it. */
    val usedTokens = HashMap<String, String>()
    private var seq = 0L

    private fun nextSeq() = ++seq

    @Synchronized
    fun profileByUid(uid: String): Profile? = profiles.values.firstOrNull { it.uid == uid }

    @Synchronized
    fun profileByAccessToken(token: String?): Profile? =
        token?.let { t -> profiles.values.firstOrNull { it.accessToken == t } }

    /** Registers the user of the ID token, or updates the profile when that user registered before. */
    @Synchronized
    fun register(uid: String, fields: ProfileFields): Profile {
        val profile = profileByUid(uid) ?: nextSeq().let { n ->
            Profile("u$n", uid, UUID.randomUUID().toString(), n, Date()).also { profiles[it.id] = it }
        }
        updateProfile(profile, fields)
        return profile
    }

    /** Stores the profile; a new email address gets a mail with its confirm link. */
    @Synchronized
    fun updateProfile(profile: Profile, fields: ProfileFields) {
        val oldEmail = profile.email
        profile.apply(fields)
        if (fields.email.isNotEmpty() && fields.email != oldEmail && fields.email != profile.confirmedEmail) {
            mails.add(Mail(profile.id, fields.email, UUID.randomUUID().toString()))
        }
    }

    /** The confirm step (the link in the mail): true when the code belongs to a sent mail. */
    @Synchronized
    fun confirmMail(code: String): Boolean {
        val mail = mails.lastOrNull { it.code == code } ?: return false
        profiles[mail.profileId]?.confirmedEmail = mail.to
        return true
    }

    /** The last mail sent to an address, for tests that follow its link. */
    @Synchronized
    fun lastMailTo(address: String): Mail? = mails.lastOrNull { it.to == address }

    @Synchronized
    fun isMailVerified(profile: Profile) = profile.email.isNotEmpty() && profile.email == profile.confirmedEmail

    @Synchronized
    fun storePhoto(contentType: String, bytes: ByteArray): Photo =
        Photo(UUID.randomUUID().toString().replace("-", ""), contentType, bytes).also { photos[it.id] = it }

    @Synchronized
    fun photo(id: String): Photo? = photos[id]

    @Synchronized
    fun updateLocation(profile: Profile, lat: Double, lng: Double) {
        profile.lat = lat
        profile.lng = lng
    }

    @Synchronized
    fun registerMessagingToken(profile: Profile, token: String, hasAbTestCapability: Boolean) {
        profile.messagingToken = token
        profile.hasAbTestCapability = hasAbTestCapability
    }

    @Synchronized
    fun addLogs(lines: List<String>) {
        logs.addAll(lines)
    }

    /** from's standing answer to to: the last one given, unless it was taken back. */
    private fun answerOf(from: String, to: String): Answer? =
        answers.lastOrNull { it.from == from && it.to == to }?.takeIf { it.choice != "none" }

    private fun matchOf(a: String, b: String): Match? = matches.firstOrNull { a in it.profileIds && b in it.profileIds }

    private fun isBoosted(profile: Profile, now: Date) = profile.boost?.let { now.before(it.end) } == true

    /** The distance in kilometres between two located profiles, or null when either has no location. */
    private fun distanceKm(a: Profile, b: Profile): Double? {
        val lat1 = Math.toRadians(a.lat ?: return null)
        val lat2 = Math.toRadians(b.lat ?: return null)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians((b.lng ?: return null) - (a.lng ?: return null))
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    /** True when each fits the other's gender and age wishes and both lie within each other's distance. */
    private fun fits(me: Profile, other: Profile, now: Date): Double? {
        if (other.gender != me.matchGender || me.gender != other.matchGender) return null
        if (other.age(now) !in me.minAge..me.maxAge || me.age(now) !in other.minAge..other.maxAge) return null
        val km = distanceKm(me, other) ?: return null
        return if (km <= me.distance && km <= other.distance) km else null
    }

    /**
     * Offers for a user: other profiles that fit, that the user has not answered and has no match
     * with, after the profile `after` (in registration order; an unknown id starts from the first).
     * Boosted profiles come first. A count above 0 limits the list. Each served profile counts a
     * view.
     */
    @Synchronized
    fun offers(me: Profile, after: String?, count: Long?): List<ServedOffer> {
        val now = Date()
        val from = after?.let { profiles[it]?.seq } ?: 0L
        var served = profiles.values.asSequence()
            .filter { it.id != me.id && it.seq > from }
            .filter { answerOf(me.id, it.id) == null && matchOf(me.id, it.id) == null }
            .mapNotNull { other -> fits(me, other, now)?.let { km -> ServedOffer(other, km, causeOf(me, other, now)) } }
            .sortedWith(compareBy<ServedOffer> { if (isBoosted(it.profile, now)) 0 else 1 }.thenBy { it.profile.seq })
            .toList()
        if (count != null && count > 0) served = served.take(count.toInt())
        served.forEach { it.profile.viewers++ }
        return served
    }

    /**
     * The OfferCause ordinal of other offered to me, in OfferCause.resolveOffer's order: PREMIUM
     * (3) while my subscription runs, BOOST (1) while the other is boosted, SUPER_LIKED_BY (4)
     * when the other super liked me, SUPER_LIKED (2) when I super liked the other, else REGULAR (0).
     */
    @Synchronized
    fun causeOf(me: Profile, other: Profile, now: Date = Date()): Int = when {
        me.subscriptionExpiry?.after(now) == true -> 3
        isBoosted(other, now) -> 1
        answerOf(other.id, me.id)?.choice == "super_like" -> 4
        answerOf(me.id, other.id)?.choice == "super_like" -> 2
        else -> 0
    }

    /**
     * Records an answer ("like", "nope", "super_like"; "none" takes the answer back). A like or a
     * super like met by the other's like, super like or force makes a match, which is returned.
     */
    private fun answer(me: Profile, other: Profile, choice: String): Match? {
        answers.add(Answer(me.id, other.id, choice, Date()))
        if (choice == "none") return null
        val theirs = answerOf(other.id, me.id)?.choice
        return if (choice != "nope" && theirs != null && theirs != "nope") makeMatch(me, other) else null
    }

    private fun makeMatch(a: Profile, b: Profile): Match = matchOf(a.id, b.id) ?: nextSeq().let { n ->
        val now = Date()
        Match("m$n", n, listOf(a.id, b.id), now, mapOf(a.id to causeOf(a, b, now), b.id to causeOf(b, a, now)))
            .also { matches.add(it) }
    }

    /** Answers an offer; null profile means the offer is unknown. */
    @Synchronized
    fun respond(me: Profile, otherId: String, choice: String): Pair<Profile?, Match?> {
        val other = profiles[otherId] ?: return null to null
        return other to answer(me, other, choice)
    }

    /** Likers: those who liked, super liked or forced the user and got no answer and no match yet. */
    @Synchronized
    fun likers(me: Profile): List<Liker> =
        profiles.values.filter { other ->
            answerOf(other.id, me.id).let { it != null && it.choice != "nope" } &&
                answerOf(me.id, other.id) == null && matchOf(me.id, other.id) == null
        }.map { other ->
            val likes = answers.filter { it.from == other.id && it.to == me.id && it.choice in LIKES }
            Liker(other, likes.size, likes.last().at)
        }

    /** The distance in kilometres between two profiles, 0 when either has no location. */
    @Synchronized
    fun distanceBetween(me: Profile, other: Profile): Double = distanceKm(me, other) ?: 0.0

    /** Spends one use of an item; false when none is left. */
    private fun spend(profile: Profile, itemId: Int): Boolean {
        val uses = profile.items[itemId] ?: 0
        if (uses <= 0) return false
        profile.items[itemId] = uses - 1
        return true
    }

    /** A super like spends a super like item; it makes a match when the other liked the user. */
    @Synchronized
    fun superLike(me: Profile, other: Profile): Spent {
        if (!spend(me, ItemIds.SUPER_LIKE)) return Spent(false, null)
        return Spent(true, answer(me, other, "super_like"))
    }

    /** A force (the message item: message directly) records the answer and makes the match at once. */
    @Synchronized
    fun force(me: Profile, other: Profile): Spent {
        if (!spend(me, ItemIds.MESSAGE)) return Spent(false, null)
        answers.add(Answer(me.id, other.id, "force", Date()))
        return Spent(true, makeMatch(me, other))
    }

    /** Starts a boost of BOOST_MINUTES from now; it spends a boost item. */
    @Synchronized
    fun startBoost(me: Profile): Boost? {
        if (!spend(me, ItemIds.BOOST)) return null
        val start = Date()
        return Boost(start, Date(start.time + BOOST_MINUTES * 60_000L), BOOST_MULTIPLIER).also { me.boost = it }
    }

    /** The running boost, or null when none runs. */
    @Synchronized
    fun boost(me: Profile): Boost? = me.boost?.takeIf { Date().before(it.end) }

    @Synchronized
    fun items(profile: Profile): List<Pair<Int, Int>> = ItemIds.ALL.map { it to (profile.items[it] ?: 0) }

    @Synchronized
    fun subscriptionExpiry(profile: Profile): Date? = profile.subscriptionExpiry

    @Synchronized
    fun matchesOf(me: Profile, after: String?): List<Match> {
        val from = after?.let { id -> matches.firstOrNull { it.id == id }?.seq } ?: 0L
        return matches.filter { me.id in it.profileIds && it.seq > from }
    }

    @Synchronized
    fun match(me: Profile, matchId: String): Match? = matches.firstOrNull { it.id == matchId && me.id in it.profileIds }

    @Synchronized
    fun sendMessage(me: Profile, match: Match, text: String, photoId: String?): Message =
        Message(nextSeq(), match.id, me.id, text, photoId, Date()).also { messages.add(it) }

    /** Messages of the user's matches after the message `after` (an unknown id starts from the first). */
    @Synchronized
    fun messagesOf(me: Profile, after: String?): List<Message> {
        val from = after?.toLongOrNull()?.takeIf { id -> messages.any { it.id == id } } ?: 0L
        val mine = matches.filter { me.id in it.profileIds }.map { it.id }.toSet()
        return messages.filter { it.matchId in mine && it.id > from }
    }

    @Synchronized
    fun matchById(id: String): Match? = matches.firstOrNull { it.id == id }

    /**
     * Redeems a one-time purchase: the billing stand-in must hold the token for this sku (else
     * 400), and a token redeems once (else 410). Item skus ("super_like_5", "boost_1",
     * "message_3", "gift_1") credit the count their name ends with; one-time premium sets the
     * subscription.
     */
    @Synchronized
    fun redeem(me: Profile, sku: String, token: String, heldByBilling: Boolean): Pair<Int, Int?> {
        if (!heldByBilling) return 400 to null
        if (usedTokens.containsKey(token)) return 410 to null
        usedTokens[token] = me.id
        val itemId = itemIdOfSku(sku)
        if (itemId == null) {
            me.subscriptionExpiry = expiryFor(sku, me.subscriptionExpiry)
            return 200 to null
        }
        val count = sku.substringAfterLast('_').toIntOrNull() ?: 1
        me.items[itemId] = (me.items[itemId] ?: 0) + count
        return 200 to itemId
    }

    /**
     * Registers a subscription token: the billing stand-in must hold it (else 400); a token of
     * another user is refused (410). 201 when the user was upgraded, 200 when already subscribed.
     */
    @Synchronized
    fun subscribe(me: Profile, sku: String, token: String, heldByBilling: Boolean): Int {
        if (!heldByBilling) return 400
        val user = usedTokens[token]
        if (user != null && user != me.id) return 410
        val wasActive = me.subscriptionExpiry?.after(Date()) == true
        if (user == null) {
            usedTokens[token] = me.id
            me.subscriptionExpiry = expiryFor(sku, me.subscriptionExpiry)
        }
        return if (wasActive) 200 else 201
    }

    private fun itemIdOfSku(sku: String): Int? = when {
        sku.startsWith("super_like") -> ItemIds.SUPER_LIKE
        sku.startsWith("boost") -> ItemIds.BOOST
        sku.startsWith("message") -> ItemIds.MESSAGE
        sku.startsWith("gift") -> ItemIds.GIFT
        else -> null
    }

    /** The period a premium sku names (weekly, monthly, quarterly, yearly; one-time counts as yearly), from now or the running expiry. */
    private fun expiryFor(sku: String, current: Date?): Date {
        val days = when {
            "weekly" in sku -> 7
            "quaterly" in sku || "quarterly" in sku -> 91
            "yearly" in sku || sku.startsWith("one_time") -> 365
            else -> 30
        }
        val from = current?.takeIf { it.after(Date()) } ?: Date()
        return Date(from.time + days * 24L * 3600_000L)
    }

    companion object {
        const val BOOST_MINUTES = 30
        private val LIKES = setOf("like", "super_like", "force")
        const val BOOST_MULTIPLIER = 10.0

        /** The date format of MainApplication.gson, which the app also uses for birth_date. */
        fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    }
}
