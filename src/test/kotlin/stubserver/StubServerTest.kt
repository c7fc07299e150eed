/*
 * Checks the stub server's rules that the app depends on, over real HTTP and through the app's
 * DatingService interface. The rules covered are which profiles are offered, how likes become
 * matches and messages, and access-token checks on login and requests. The tests also check the
 * 402 answer to spending actions and how purchase tokens recorded with StandInBilling are
 * redeemed. Each test registers users through the register helper and drives each one as its own
 * Client holding its own access token. Server and StandInBilling records are cleared after each
 * test so that no purchase carries over.
 */
package stubserver

import com.android.billingclient.api.StandInBilling
import com.google.gson.GsonBuilder
import fi.jalriria.localdating.ActionMatchResponse
import fi.jalriria.localdating.DatingService
import fi.jalriria.localdating.Gender
import fi.jalriria.localdating.ItemErrorResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The stub server's rules that the app rests on, through HTTP with the app's own DatingService. */
class StubServerTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server with an
     * empty store.
     */
    private val server = StubServer.start()
    private val format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    /**
     * Dates are written in the same pattern that register uses to format birth dates, so both
     * sides parse them alike.
     */
    private val gson = GsonBuilder().setDateFormat(format).create()
    private val http = OkHttpClient()
    /**
     * Genders are sent as enum ordinals, so reordering Gender changes what these tests send.
     */
    private val male = Gender.MALE.ordinal
    private val female = Gender.FEMALE.ordinal

    class Client(val id: String, val api: DatingService)

    @After
    fun stop() {
        server.stop()
        StandInBilling.clear()
    }

    /** DatingService as the app builds it, sending [token] as AccessTokenInterceptor does. */
    private fun api(token: String? = null): DatingService = Retrofit.Builder()
        .baseUrl(server.apiBaseUrl)
        .client(http.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("X-Access-Token", it) } }.build())
        }.build())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build().create(DatingService::class.java)

    /**
     * Retrofit leaves body null on a non-2xx response, so this throws there; it is used only where
     * success is expected.
     */
    private fun <T> Call<T>.get(): T = execute().body()!!
    private fun Call<*>.status() = execute().code()

    /** Registers [uid] as RegisterWorker does and sends its location. */
    private fun register(uid: String, gender: Int, match: Int, age: Int = 30, lat: Float = 60.17f, minAge: Int = 18): Client {
        // Birth is set one day before the age-th birthday, so the user is exactly that age on any
        // date: age 30 gives a date 30 years and one day back.
        val birth = Calendar.getInstance().apply { add(Calendar.YEAR, -age); add(Calendar.DAY_OF_YEAR, -1) }.time
        // The id token takes the same form that login is later sent, so a user registered here can
        // log in with it.
        val auth = api().register("standin:$uid:$uid@example.com", minAge, 99, 50f, match, uid,
            SimpleDateFormat(format, Locale.US).format(birth), gender, "$uid@example.com", false, "", "").get()
        val client = Client(auth.profileId, api(auth.accessToken))
        // Lat defaults to 60.17, so users share one place unless a test moves one, as "far" is
        // moved to 61.5.
        assertEquals(200, client.api.updateLocation(lat, 24.94f).status())
        return client
    }

    @Test
    fun offersFitBothWishesAndALikeMetByALikeMakesAMatchWithMessages() {
        val man = register("man", male, female)
        val woman = register("woman", female, male)
        register("other-wish", female, female)
        register("far", female, male, lat = 61.5f)
        register("too-old", female, male, age = 100)
        register("picky", female, male, minAge = 40)
        val second = register("second", female, male)
        // Only woman and second fit both ways: other-wish wants a woman, far is farther away,
        // too-old at 100 is above the 99 sent after minAge, and picky asks for 40 while man is 30.
        assertEquals(listOf("woman", "second"), man.api.offers(null, null).get().map { it.name })
        // With woman.id passed as the first argument, she is left out of the result.
        assertEquals(listOf("second"), man.api.offers(woman.id, null).get().map { it.name })
        assertEquals(1, woman.api.getViewers().get().viewers)

        // A like on someone who has not liked back yet makes no match, so the body is null.
        assertNull(man.api.respondToOffer(woman.id, "like").execute().body())
        assertEquals(200, man.api.respondToOffer(second.id, "nope").status())
        // Both offered profiles have now been answered, so neither is offered again.
        assertEquals(listOf<String>(), man.api.offers(null, null).get().map { it.name })
        // A nope is not passed on as a like.
        assertEquals(listOf<String>(), second.api.likers().get().map { it.name })
        assertEquals(listOf("man" to 1), woman.api.likers().get().map { it.name to it.likeCount })
        // Liking back a liker returns the new match, and the liker leaves her likers list.
        val match = woman.api.respondToLiker(man.id, "like").get()
        assertEquals("man", match.name)
        assertEquals(listOf("woman"), man.api.matches(null).get().map { it.name })
        assertEquals(0, woman.api.likers().get().size)

        // These bytes are sent as image/jpeg and must be served back unchanged.
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2, 3)
        val photo = MultipartBody.Part.createFormData("photo", "photo.jpeg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        val first = woman.api.messageMatch(match.id, "hi", null).get()
        assertTrue(first.own)
        man.api.messageMatch(match.id, "look", photo).execute()
        // Asked with the first message's id, the list holds only the later message, which is not
        // her own.
        val got = woman.api.messages(first.id.toString()).get().single()
        assertEquals("look" to false, got.message to got.own)
        val served = http.newCall(Request.Builder().url(server.apiBaseUrl + "/photo/" + got.photo).build()).execute()
        assertArrayEquals(jpeg, served.body!!.bytes())
    }

    @Test
    fun onlyAValidAccessTokenIsServedAndLoginTellsAnUnregisteredUserApart() {
        // The server answers 401 with no token, with a forged token, and for login with a forged
        // id token.
        assertEquals(401, api().offers(null, null).status())
        assertEquals(401, api("forged").matches(null).status())
        assertEquals(401, api().login("forged").status())
        // Not successful, so the app shows its register screen.
        assertEquals(404, api().login("standin:new:new@example.com").status())
        val me = register("me", male, female)
        val auth = api().login("standin:me:me@example.com").get()
        assertEquals(me.id to "me", auth.profileId to auth.profile.name)
        // Requests with a valid token still answer 403 until confirmMail marks the address as
        // confirmed.
        assertEquals(403, api(auth.accessToken).verifyMail().status())
        assertTrue(server.confirmMail("me@example.com"))
        assertEquals(200, api(auth.accessToken).verifyMail().status())
    }

    @Test
    fun spendingActionsAnswer402WithTheItemsUntilItemsAreBought() {
        val me = register("me", male, female)
        val her = register("her", female, male)
        for (call in listOf(me.api.superLikeOffer(her.id), me.api.forceOffer(her.id))) {
            val response = call.execute()
            assertEquals(402, response.code())
            val error = gson.fromJson(response.errorBody()!!.string(), ItemErrorResponse::class.java)
            // The error lists every item in ItemIds.ALL order, each with zero uses.
            assertEquals(ItemIds.ALL to listOf(0, 0, 0, 0), error.items!!.map { it.id } to error.items!!.map { it.uses })
        }
        assertEquals(402, me.api.startBoost().status())
        // A refused super like is not delivered, so she has no likers.
        assertEquals(listOf<String>(), her.api.likers().get().map { it.name })

        // Redeeming super_like_5 gives 5 uses, and the super like then spends one, leaving 4.
        val bought = StandInBilling.recordPurchase("super_like_5", "inapp").purchaseToken
        assertEquals(5, me.api.redeemPurchaseToken("super_like_5", bought).get().uses)
        val superLiked = gson.fromJson(me.api.superLikeOffer(her.id).get().string(), ActionMatchResponse::class.java)
        assertNull(superLiked.match)
        assertEquals(4, superLiked.items.first { it.id == ItemIds.SUPER_LIKE }.uses)
        assertEquals(4, her.api.offers(null, null).get().single().cause)
    }

    @Test
    fun redeemAndSubscribeRefuseTokensTheBillingStandInDoesNotHold() {
        val me = register("me", male, female)
        val other = register("other", female, male)
        // Redeeming answers 400 for an unknown token and for a token bought for another product.
        // The matching product redeems once, and reusing the token answers 410.
        assertEquals(400, me.api.redeemPurchaseToken("super_like_5", "made-up").status())
        val token = StandInBilling.recordPurchase("boost_1", "inapp").purchaseToken
        assertEquals(400, me.api.redeemPurchaseToken("super_like_5", token).status())
        assertEquals(200, me.api.redeemPurchaseToken("boost_1", token).status())
        assertEquals(410, me.api.redeemPurchaseToken("boost_1", token).status())

        assertEquals(400, me.api.registerSubscriptionToken("premium_monthly_1", "made-up").status())
        assertNull(me.api.subscription().get().subscription)
        val subscription = StandInBilling.recordPurchase("premium_monthly_1", "subs").purchaseToken
        // A new subscription answers 201, and the same token answers 410 for another user. The
        // subscription's expiry then lies in the future.
        assertEquals(201, me.api.registerSubscriptionToken("premium_monthly_1", subscription).status())
        assertEquals(410, other.api.registerSubscriptionToken("premium_monthly_1", subscription).status())
        assertTrue(me.api.subscription().get().subscription!!.expiresAt!!.after(Date()))
    }
}
