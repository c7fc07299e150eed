/*
 * Registers the signed-in Firebase user with the server as background work that waits for a
 * network connection, sending the profile settings kept in userDetails. doWork first uploads
 * profile images, then sends only the ids of valid uploaded candidates, and on success saves the
 * reply into userDetails and calls onLogin. enqueue cancels pending register work before adding
 * its own, so an earlier waiting request is replaced by the new one.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.logEvent
import app.ui.LogBuffer
import app.ui.isValidImage
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RegisterWorker(context : Context, params: WorkerParameters): Worker(context,params) {

    override fun doWork(): Result {
        LogBuffer.writer.log("register", "RegisterWorker.doWork")
        try {
            val firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser != null) {
                val app = applicationContext as MainApplication
                // Tasks.await blocks this worker thread until the ID token arrives; false lets a
                // cached token be returned instead of forcing a refresh.
                val token = Tasks.await(firebaseUser.getIdToken(false)).token!!
                // Read before registering so that onLogin can learn whether the profile id
                // changed.
                val oldProfileId = app.userDetails.getString("profile_id")
                // A failed image upload fails the work for good, unlike the retry returned on
                // other problems.
                if (!app.uploadProfileImages()) {
                    return Result.failure()
                }
                // Keeps candidates with valid == true and a non-null image that passes
                // isValidImage; a missing candidates list yields an empty list, which is sent
                // below as an empty string.
                val photoIds = app.userDetails.getCandidates("profile_images_candidates")
                        ?.filter { it.valid == true && it.image.let { image -> image != null && isValidImage(image) } }
                        ?.mapNotNull { it.image }
                        .orEmpty()
                LogBuffer.writer.log("register", "registering with photoIds $photoIds")
                // With no email stored, the current log buffer is posted as plain text to /logs
                // before registering; that call's response is not checked.
                if (app.userDetails.getString("email") == null) {
                    FirebasePerfOkHttpClient.execute(app.httpClient.newCall(Request.Builder()
                            .url(app.getApiBaseUrl() + "/logs")
                            .post(LogBuffer.writer.logs.joinToString(separator = "\n").toRequestBody("text/plain".toMediaType()))
                            .build()))
                }
                val response = app.datingService.register(
                        token,
                        app.userDetails.getInt("age_range_min"),
                        app.userDetails.getInt("age_range_max"),
                        app.userDetails.getFloat("distance_max"),
                        (if (app.userDetails.getBoolean("interested_in_man")) Gender.MALE else Gender.FEMALE).ordinal,
                        app.userDetails.getString("name") ?: "",
                        MainApplication.dateFormat.format(app.userDetails.getDate("birth_date")),
                        (if (app.userDetails.getBoolean("is_man")) Gender.MALE else Gender.FEMALE).ordinal,
                        app.userDetails.getString("email") ?: "",
                        app.userDetails.getBoolean("accept_email"),
                        photoIds.joinToString(separator = ","),
                        app.userDetails.getString("description") ?: ""
                ).execute()
                if (response.isSuccessful) {
                    app.userDetails.putBoolean("user_settings_changed", false)
                    applicationContext.logEvent("authorized")
                    applicationContext.logEvent("registered")
                    LogBuffer.writer.log("register", "register succesful")
                    response.body()?.save(app.userDetails)
                    LogBuffer.writer.log("register", "details saved")
                    // Passes true when the saved profile_id differs from the one read before
                    // registering, including when there was none before.
                    app.onLogin(oldProfileId != app.userDetails.getString("profile_id"))
                }
                return DatingService.resultForStatus(response.code())
            }
            // Reached only when no Firebase user is signed in.
            return Result.retry()
        } catch (t: Throwable) {
            LogBuffer.writer.logException(t)
            LogBuffer.writer.logError("login", "Error", t)
            return Result.retry()
        }
    }

    companion object {

        fun enqueue() {
            LogBuffer.writer.log("register", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("register")
            workManager.enqueue(OneTimeWorkRequest.Builder(RegisterWorker::class.java)
                    .addTag("register")
                    .addTag("loading_work_tag")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build())
        }
    }
}
