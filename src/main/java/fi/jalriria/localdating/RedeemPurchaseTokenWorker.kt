/*
 * Redeems a purchased item's token with the server as background work that waits for a network
 * connection. enqueue and buildRequest pack the SKU id, token and request code into input data
 * under keys that doWork reads back, so those key strings must match on both sides. On success the
 * returned item is stored, the purchase consumed and a positive ResultEvent published under the
 * request code; a 400 or 410 also consumes the purchase but reports a failed redeem instead.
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

class RedeemPurchaseTokenWorker(context : Context, params: WorkerParameters): Worker(context,params) {

    override fun doWork(): Result {
        try {
            LogBuffer.writer.log("redeem-purchase-token", "redeeming purchase token")
            val app = applicationContext as MainApplication
            val skuId = inputData.getString("sku_id")!!
            val response = app.datingService.redeemPurchaseToken(
                    skuId,
                    inputData.getString("purchase_token")!!
            ).execute()
            // Falls back to -1 when no code was stored, the same default that enqueue and
            // buildRequest put in.
            val requestCode = inputData.getInt("request_code", -1)
            if (response.isSuccessful) {
                if (app.oneTimePremiumSkus.contains(skuId)) {
                    applicationContext.logEvent("redeemed_subscription")
                    applicationContext.logEvent("redeemed_one_time_subscription")
                }
                app.guideDao.saveItems(listOf(response.body()!!.toItem()))
                app.consumePurchase(skuId)
                app.resultEvents.publish(ResultEvent(requestCode, true))
            } else if (response.code() == 410 || response.code() == 400) {
                app.consumePurchase(skuId)
                app.onRedeemFailed(skuId, requestCode)
            }
            return DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            LogBuffer.writer.logException(t)
            LogBuffer.writer.logError("login", "Error", t)
            return Result.retry()
        }
    }

    companion object {

        fun enqueue(skuId: String, purchaseToken: String, requestCode: Int = -1) {
            LogBuffer.writer.log("redeem-purchase-token", "enqueuing a redeem purchase token work")
            WorkManager.getInstance().enqueue(buildRequest(skuId, purchaseToken, requestCode))
        }

        fun buildRequest(skuId: String,
                         purchaseToken: String,
                         requestCode: Int = -1): OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(RedeemPurchaseTokenWorker::class.java)
                        .addTag("redeem-purchase-token")
                        .addTag("loading_work_tag")
                        .setInputData(Data.Builder()
                                .putString("sku_id", skuId)
                                .putString("purchase_token", purchaseToken)
                                .putInt("request_code", requestCode)
                                .build())
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build()
    }
}
