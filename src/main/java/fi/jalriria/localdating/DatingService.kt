/*
 * Declares the Retrofit HTTP API of the dating backend, plus helpers that turn HTTP outcomes into
 * WorkManager results. Each method returns an unexecuted Call. The workers here call execute()
 * synchronously inside doWork, which already runs off the main thread. They then pass the status
 * code to resultForStatus or resultForStatusWithData, which decide whether WorkManager records
 * success, schedules a retry or records failure. Form-encoded endpoints send their arguments as
 * fields of one URL-encoded body, while multipart endpoints send each argument as its own part.
 */
package fi.jalriria.localdating

import androidx.work.Data
import androidx.work.ListenableWorker
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.net.HttpURLConnection

interface DatingService {

    /**
     * Exchanges a Firebase token, sent as a single form field, for an AuthenticationResponse.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("firebase_token") firebaseToken: String): Call<AuthenticationResponse>

    /**
     * Each profile value travels as a separate multipart part. The photos go as one string part,
     * so any list of URLs has to be encoded into that string before the call.
     */
    @Multipart
    @POST("register")
    fun register(
        @Part("firebase_token") firebaseToken: String,
        @Part("min_age") minAge: Int,
        @Part("max_age") maxAge: Int,
        @Part("distance") distance: Float,
        @Part("match_gender") matchGender: Int,
        @Part("name") name: String,
        @Part("birth_date") birthDate: String,
        @Part("gender") gender: Int,
        @Part("email")email: String,
        @Part("email_consent") emailConsent: Boolean,
        @Part("photos") photoUrls: String,
        @Part("description") description: String
    ): Call<AuthenticationResponse>

    /**
     * Sends the same profile parts as register except the Firebase token, plus a deleteUnfitOffers
     * flag, and answers with a MatchConfigurationResponse instead of an authentication result.
     */
    @Multipart
    @POST("profile")
    fun update(
        @Part("min_age") minAge: Int,
        @Part("max_age") maxAge: Int,
        @Part("distance") distance: Float,
        @Part("match_gender") matchGender: Int,
        @Part("name") name: String,
        @Part("birth_date") birthDate: String,
        @Part("gender") gender: Int,
        @Part("email")email: String,
        @Part("email_consent") emailConsent: Boolean,
        @Part("photos") photoUrls: String,
        @Part("description") description: String,
        @Part("delete_unfit_offers") deleteUnfitOffers: Boolean
    ): Call<MatchConfigurationResponse>

    /**
     * Uploads one file. The part name, file name and content type all come from the
     * MultipartBody.Part the caller builds.
     */
    @Multipart
    @POST("photo")
    fun photo(@Part file: MultipartBody.Part): Call<PhotoResponse>

    @FormUrlEncoded
    @POST("profile/register_messaging_token")
    fun updateMessagingToken(
        @Field("messaging_token") messagingToken: String,
        @Field("has_ab_test_capability") hasAbCapability: Boolean
    ): Call<ResponseBody>

    /**
     * Coordinates are sent as Float form fields, so they carry single precision only.
     */
    @FormUrlEncoded
    @POST("profile/location")
    fun updateLocation(
        @Field("lat") lat: Float,
        @Field("lng") lng: Float
    ): Call<ResponseBody>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null afterId requests from
     * the start and a null offerCount leaves the count to the server.
     */
    @GET("profile/offers")
    fun offers(@Query("after") afterId: String?, @Query("offer_count") offerCount: Long?): Call<List<OfferResponse>>

    /**
     * The photo part is optional: a message without a photo sends none.
     */
    @Multipart
    @POST("profile/matches/{matchId}/messages")
    fun messageMatch(
        @Path("matchId") matchId: String,
        @Part("message") message: String,
        @Part messagePart: MultipartBody.Part?
    ): Call<MessageResponse>

    /**
     * Pages with the same after cursor as offers; a null cursor omits the parameter.
     */
    @GET("profile/messages")
    fun messages(@Query("after") afterId: String?): Call<List<MessageResponse>>

    @GET("profile/matches")
    fun matches(@Query("after") afterId: String?): Call<List<MatchResponse>>

    @GET("profile/likers")
    fun likers(): Call<List<OfferResponse>>

    /**
     * These id-only POSTs have no body and return a raw ResponseBody, so the caller must parse it.
     * ForceMatchWorker, for example, decodes the forceOffer body into an ActionMatchResponse.
     */
    @POST("profile/superlike/{offerId}")
    fun superLikeOffer(@Path("offerId") offerId: String): Call<ResponseBody>

    @POST("profile/gift/offers/{offerId}")
    fun giftOffer(@Path("offerId") offerId: String): Call<ResponseBody>

    @POST("profile/force/{offerId}")
    fun forceOffer(@Path("offerId") offerId: String): Call<ResponseBody>

    @POST("profile/gift/matches/{matchId}")
    fun giftMatch(@Path("matchId") matchId: String): Call<ResponseBody>

    /**
     * The answer is a URL path segment rather than a field, so the string the caller passes
     * becomes part of the request path.
     */
    @POST("profile/offers/{offerId}/{answer}")
    fun respondToOffer(@Path("offerId") offerId: String, @Path("answer") answer: String): Call<MatchResponse>

    @POST("profile/likers/{likerId}/{answer}")
    fun respondToLiker(@Path("likerId") likerId: String, @Path("answer") answer: String): Call<MatchResponse>

    /**
     * The report text is sent as a form field, while the reported offer, match or profile is
     * identified by the path; the next two endpoints follow the same pattern.
     */
    @FormUrlEncoded
    @POST("profile/offers/{offerId}/report")
    fun reportOffer(@Path("offerId") offerId: String, @Field("report") report: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("profile/matches/{matchId}/report")
    fun reportMatch(@Path("matchId") matchId: String, @Field("report") report: String): Call<ResponseBody>

    @FormUrlEncoded
    @POST("profile/profiles/{profileId}/report")
    fun reportProfile(@Path("profileId") profileId: String, @Field("report") report: String): Call<ResponseBody>

    @GET("profile/mail/verification")
    fun verifyMail(): Call<ResponseBody>

    @GET("profile/popularity")
    fun popularity(): Call<ResponseBody>

    @POST("profile/claim_gift")
    fun claimGift(): Call<ResponseBody>

    @POST("profile/offer_reward")
    fun getOfferReward(): Call<ResponseBody>

    @POST("profile/reward")
    fun reward(): Call<ResponseBody>

    /**
     * Redeeming a one-off purchase returns a single ItemResponse, whereas registering a
     * subscription returns a list.
     */
    @FormUrlEncoded
    @POST("profile/redeem")
    fun redeemPurchaseToken(
        @Field("purchase_sku") purchaseSku: String,
        @Field("purchase_token") purchaseToken: String
    ): Call<ItemResponse>

    @FormUrlEncoded
    @POST("profile/subscribe")
    fun registerSubscriptionToken(
        @Field("purchase_sku") purchaseSku: String,
        @Field("purchase_token") purchaseToken: String
    ): Call<List<ItemResponse>>

    /**
     * LoadItemsWorker reads both the item list and the subscription expiry from this response.
     */
    @GET("profile/subscription")
    fun subscription(): Call<SubscriptionResponse>

    /**
     * Starting a boost is a POST and reading it back is a GET, both on the same path.
     */
    @POST("profile/boost")
    fun startBoost(): Call<BoostResponse>

    @GET("profile/boost")
    fun getBoost(): Call<BoostDetails>


    @GET("profile/viewers")
    fun getViewers(): Call<ViewersResponse>


    companion object {

        // Only an exact 200 succeeds. For example, 200 gives success carrying data, 500 gives a
        // retry without data, and 201, 204 or 402 give failure carrying data, so an observer can
        // still read what was put in it.
        fun resultForStatusWithData(responseCode: Int, data: Data): ListenableWorker.Result {
            return when (responseCode) {
                HttpURLConnection.HTTP_OK ->
                    ListenableWorker.Result.success(data)
                HttpURLConnection.HTTP_INTERNAL_ERROR ->
                    ListenableWorker.Result.retry()
                else ->
                    ListenableWorker.Result.failure(data)
            }
        }

        // Follows the same status mapping as resultForStatusWithData but attaches no output data;
        // a 204, for instance, still counts as failure.
        fun resultForStatus(responseCode: Int): ListenableWorker.Result {
            return when (responseCode) {
                HttpURLConnection.HTTP_OK ->
                    ListenableWorker.Result.success()
                HttpURLConnection.HTTP_INTERNAL_ERROR ->
                    ListenableWorker.Result.retry()
                else ->
                    ListenableWorker.Result.failure()
            }
        }

        // Maps a response's error body to a WorkManager result. A successful response has no
        // error body and succeeds; any other response fails without a retry.
        fun toResult(errorBody: ResponseBody?): ListenableWorker.Result {
            return if (errorBody == null) {
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.failure()
            }
        }
    }
}
