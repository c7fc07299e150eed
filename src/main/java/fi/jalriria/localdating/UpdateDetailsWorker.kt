/*
 * Sends the locally stored profile and search settings to the server as background work. enqueue
 * cancels queued work tagged "update" and schedules one request that runs only with a network
 * connection. doWork uploads the profile images first, then sends the filtered image list and the
 * settings read from userDetails. On success it saves the response, clears the settings-changed
 * flag, drops non-guide offers and fetches new ones. Any thrown error makes WorkManager retry the
 * job.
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
import app.ui.isValidImage
import app.ui.LogBuffer

class UpdateDetailsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        fun enqueue() {
            LogBuffer.writer.log("update", "enqueuing a update work")

            val workManager = WorkManager.getInstance()
            // Cancelling before enqueueing stops an older queued update from running after this
            // one is scheduled.
            workManager.cancelAllWorkByTag("update")
            workManager.enqueue(
                OneTimeWorkRequest.Builder(UpdateDetailsWorker::class.java)
                    .addTag("update")
                    .addTag("loading_work_tag")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
        }
    }

    override fun doWork(): ListenableWorker.Result {
        return try {
            val app = applicationContext as MainApplication

            // A failed upload ends the work as failure rather than retry, so WorkManager does not
            // run this request again.
            if (!app.uploadProfileImages()) {
                LogBuffer.writer.log("update", "updateDetails image upload failed")
                return ListenableWorker.Result.failure()
            }

            LogBuffer.writer.log("update", "updateDetails images are uploaded")

            // Only valid candidates with a usable image are sent to the server
            val images =
                app.userDetails.getCandidates("profile_images_candidates")?.filter {
                    // The null check runs before the forced unwrap in isValidImage; mapNotNull
                    // then turns the kept candidates into plain image strings.
                    it.valid == true && it.image != null && isValidImage(it.image!!)
                }?.mapNotNull { it.image } ?: emptyList()

            LogBuffer.writer.log("update", "updateDetails updating profile $images")

            // Genders are sent as enum ordinals and images as one comma-joined string, e.g. "a,b".
            // Missing keys are read as -1 for ints and 0f for the float. A missing name makes the
            // forced unwrap throw, and the catch turns that into a retry.
            val result = app.datingService.update(
                app.userDetails.getInt("age_range_min"),
                app.userDetails.getInt("age_range_max"),
                app.userDetails.getFloat("distance_max"),
                (if (app.userDetails.getBoolean("interested_in_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.userDetails.getString("name")!!,
                MainApplication.dateFormat.format(app.userDetails.getDate("birth_date")),
                (if (app.userDetails.getBoolean("is_man")) Gender.MALE else Gender.FEMALE).ordinal,
                app.userDetails.getString("email") ?: "",
                app.userDetails.getBoolean("accept_email"),
                images.joinToString(","),
                app.userDetails.getString("description") ?: "",
                true
            ).execute()

            LogBuffer.writer.log("update", "updateDetails worker success: " + result.isSuccessful)

            if (result.isSuccessful) {
                // A successful response with no body throws here and also leads to a retry.
                val response = result.body()!!

                LogBuffer.writer.log("update", "updateDetails $response")

                // The local image is removed only after the server has accepted the profile.
                app.userDetails.remove("local_profile_image")
                response.save(app.userDetails)
                app.userDetails.putBoolean("user_settings_changed", false)

                // Everything except guide offers is dropped after the profile changed
                app.guideDao.getOffers().forEach {
                    if (it.offerCause != OfferCause.GUIDE.ordinal) {
                        app.guideDao.delete(it)
                    }
                }

                LoadOffersWorker.fetchOffers(app)
            } else {
                LogBuffer.writer.log("update", "updateDetails " + result.code())
                // The value of this if/else, from fetchOffers or from resultForStatus, is what
                // doWork returns.
                DatingService.resultForStatus(result.code())
            }
        } catch (e: Throwable) {
            LogBuffer.writer.logException(e)
            LogBuffer.writer.logError("login", "Error", e)
            // Catching Throwable makes every failure, including null unwraps and network errors, a
            // retry instead of a crash.
            ListenableWorker.Result.retry()
        }
    }
}
