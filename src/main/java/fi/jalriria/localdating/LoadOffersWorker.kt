/*
 * Loads offers from the dating service and stores them with updateOffers, either as a WorkManager
 * job or by a direct call to fetchOffers. enqueueWork cancels earlier offers jobs and then
 * enqueues a fresh network-bound request from buildRequest. Offers have no first-load flag and no
 * notifications.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer
import java.io.IOException

class LoadOffersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun enqueueWork() {
            LogBuffer.log("offers", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            // Earlier jobs tagged offers are cancelled so they do not run alongside or after the
            // new one.
            workManager.cancelAllWorkByTag("offers")
            workManager.enqueue(buildRequest())
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(LoadOffersWorker::class.java)
                .addTag("offers")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }

        @Throws(IOException::class)
        fun fetchOffers(mainApplication: MainApplication): ListenableWorker.Result {
            LogBuffer.log("offers", "loading offers")
            val lastOffer = mainApplication.guideDao.getOfferItem()
            val call = mainApplication.datingService
                .offers(lastOffer?.id, mainApplication.offerCountDefault)
            val response = call.execute()
            if (response.isSuccessful) {
                val offers = response.body()!!
                val dataStore = mainApplication.guideDao
                LogBuffer.log("offers", "offers $offers")
                dataStore.updateOffers(offers.map { it.toOffer() })
            }
            // The Result is derived from the error body on success and failure alike.
            return DatingService.toResult(response.errorBody())
        }
    }

    override fun doWork(): Result {
        return try {
            val mainApplication = applicationContext as LocalDatingApplication
            fetchOffers(mainApplication)
        } catch (throwable: Throwable) {
            LogBuffer.logError("login", "Error", throwable)
            Result.retry()
        }
    }
}
