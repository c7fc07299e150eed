/*
 * Registers a subscription purchase token with the server as background work that waits for a
 * network connection. buildRequest throttles by token: it records the time of each enqueue in
 * preferences and refuses another request for the same token within 30 seconds. doWork saves the
 * returned items and publishes a positive ResultEvent on success, starts offer loading on a 201,
 * and on any failing status logs the user out and restarts the subscribe flow.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.ResultEvent
import app.ui.logEvent
import app.ui.LogBuffer

class RegisterSubscriptionTokenWorker(context : Context, params: WorkerParameters): Worker(context,params) {

    override fun doWork(): Result {
        try {
            LogBuffer.writer.log("register-subscription", "registering subscription token")
            val app = applicationContext as MainApplication
            val skuId = inputData.getString("sku_id")!!
            val response = app.datingService.registerSubscriptionToken(skuId,
                    inputData.getString("subscription_token")!!).execute()
            val requestCode = inputData.getInt("request_code", -1)
            if (response.isSuccessful) {
                if (app.oneTimePremiumSkus.contains(skuId)) {
                    applicationContext.logEvent("redeemed_subscription")
                }
                app.guideDao.saveItems(response.body()!!.map { it.toItem() })
                app.resultEvents.publish(ResultEvent(requestCode, true))
                // 201 is a success status, so this runs after the items above are saved; it marks
                // the upgrade case and triggers LoadOffersWorker.
                if (response.code() == 201) {
                    LoadOffersWorker.enqueueWork()
                    LogBuffer.writer.log("register-subscription", "was upgraded to subscriber! W00p")
                }
            } else {
                // Every non-2xx status reaches here, not just specific codes, and the same
                // requestCode and skuId are passed on to subscribe.
                app.logout()
                app.subscribe(app.premiumSku, requestCode, skuId, false)
            }
            return DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            LogBuffer.writer.logException(t)
            LogBuffer.writer.logError("login", "Error", t)
            return Result.retry()
        }
    }

    companion object {

        fun enqueue(mainApplication: MainApplication, skuId: String,
                    purchaseToken: String, requestCode: Int = -1) {
            LogBuffer.writer.log("register-subscription", "enqueuing a register subscription token work")
            val buildRequest = buildRequest(mainApplication, skuId, purchaseToken, requestCode)
            if (buildRequest != null) {
                WorkManager.getInstance().enqueue(buildRequest)
            }
        }

        fun buildRequest(mainApplication: MainApplication,
                         skuId: String,
                         purchaseToken: String,
                         requestCode: Int = -1): OneTimeWorkRequest? {
            // The token itself is the preference key; an unseen token yields 0, so the difference
            // is the full clock value and passes. Example: stored 1,000,000 and now 1,020,000
            // gives 20,000 < 30,000, so null is returned and enqueue does nothing.
            if (System.currentTimeMillis() - mainApplication.preferences.getLong(purchaseToken, 0) < 30 * 1000) {
                LogBuffer.writer.log("register-subscription", "Have recently checked")
                return null
            }
            // The timestamp is written before the work runs, so a second call within 30 s is
            // skipped even if the first work has not finished.
            mainApplication.preferences.edit().putLong(purchaseToken, System.currentTimeMillis()).apply()
            return OneTimeWorkRequest.Builder(RegisterSubscriptionTokenWorker::class.java)
                    .addTag("register-subscription")
                    .addTag("loading_work_tag")
                    .setInputData(Data.Builder()
                            .putString("sku_id", skuId)
                            .putString("subscription_token", purchaseToken)
                            .putInt("request_code", requestCode)
                            .build())
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
        }
    }
}
