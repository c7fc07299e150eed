/*
 * Fetches new matches from the dating service in a WorkManager job and stores them. On the first
 * load they are marked opened and get no notification; on later loads they are marked unseen and
 * announced. doWork reads the last stored match and the first-load flag, calls the service, hands
 * the list to saveMatches and then clears the flag. saveMatches is also reused by the messages
 * worker.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.LogBuffer

class LoadMatchesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * Each response becomes a match whose read state follows firstLoad, and the whole list is
         * stored in one updateMatches call whose callback value gets showNotification.
         */
        fun saveMatches(
            mainApplication: MainApplication,
            matchesResponses: List<MatchResponse>,
            fetchType: ExecutionOrder = ExecutionOrder.IN_ORDER,
            firstLoad: Boolean = false
        ) {
            val dataStore = mainApplication.guideDao
            dataStore.updateMatches(
                matchesResponses.map {
                    it.toMatch(
                        if (firstLoad) MessageReadState.OPENED else MessageReadState.NOT_SEEN,
                        fetchType
                    )
                }
            ) {
                // Stored matches are announced only after the first load
                if (!firstLoad) {
                    it.showNotification(mainApplication)
                }
            }
        }

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest.Builder(LoadMatchesWorker::class.java)
                .addTag("matches")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        return try {
            LogBuffer.log("matches", "loading matches")
            val mainApplication = applicationContext as LocalDatingApplication
            // The id of the newest stored match is sent as the cursor, or null when nothing is
            // stored yet.
            val lastMatch = mainApplication.guideDao.getMatch()
            val prefs = mainApplication.preferences
            val firstLoad = prefs.getBoolean("matches_first_load", true)
            val call = mainApplication.datingService.matches(lastMatch?.id)
            val response = call.execute()
            if (response.isSuccessful) {
                val matches = response.body()!!
                LogBuffer.log("matches", "offers $matches")
                saveMatches(
                    mainApplication,
                    matches,
                    ExecutionOrder.IN_ORDER,
                    firstLoad
                )
                // Cleared once the first load is stored, so a retry after a failed one is still a
                // first load.
                prefs.edit().putBoolean("matches_first_load", false).apply()
            }
            // The Result for WorkManager comes from DatingService.toResult given the error body,
            // on success and failure alike.
            DatingService.toResult(response.errorBody())
        } catch (throwable: Throwable) {
            LogBuffer.logException(throwable)
            LogBuffer.logError("login", "Error", throwable)
            // Any exception, including an empty body failing the !! above, asks WorkManager for a
            // retry, and the first-load flag stays set.
            Result.retry()
        }
    }
}
