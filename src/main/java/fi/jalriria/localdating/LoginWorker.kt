/*
 * Exchanges the signed-in Firebase user's ID token for a login with the dating service, saves the
 * returned user details and tells the application whether the profile changed. enqueueLogin
 * cancels earlier login jobs, enqueues a network-bound one and returns its id so callers can
 * follow it through WorkManager.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import app.ui.logEvent
import app.ui.LogBuffer
import java.util.UUID

class LoginWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun enqueueLogin(): UUID {
            LogBuffer.log("login", "enqueuing a login work")
            val workManager = WorkManager.getInstance()
            workManager.cancelAllWorkByTag("login")
            val loginWork = OneTimeWorkRequest.Builder(LoginWorker::class.java)
                .addTag("login")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            workManager.enqueue(loginWork)
            return loginWork.id
        }
    }

    override fun doWork(): Result {
        return try {
            val firebaseUser = FirebaseAuth.getInstance().currentUser
            if (firebaseUser == null) {
                // Without a Firebase user there is no token to send, so the job fails outright
                // instead of retrying.
                return Result.failure()
            }
            val mainApplication = applicationContext as LocalDatingApplication
            val prefs = mainApplication.userDetails
            // This is read before the response is saved so it can be compared afterwards. For
            // example, null before the first login against a newly saved id passes true to
            // onLogin.
            val lastProfileId = prefs.getString("profile_id")
            val call = mainApplication.datingService
                .login(Tasks.await(firebaseUser.getIdToken(false)).token!!)
            val response = call.execute()
            if (response.isSuccessful) {
                applicationContext.logEvent("authorized")
                applicationContext.logEvent("logged_in")
                response.body()!!.save(prefs)
                LogBuffer.log("login", "LoginWorker saved userDetails")
                // Tells whether the logged in profile differs from the previous one
                mainApplication.onLogin(lastProfileId != prefs.getString("profile_id"))
            }

            DatingService.toResult(response.errorBody())
        } catch (throwable: Throwable) {
            LogBuffer.logException(throwable)
            LogBuffer.logError("login", "Error", throwable)
            Result.retry()
        }
    }
}
