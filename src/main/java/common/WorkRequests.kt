package common

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Enqueues [requests] as independent work. WorkManager refuses an empty list, so an empty list
 * enqueues nothing.
 */
fun WorkManager.enqueueAll(requests: List<OneTimeWorkRequest>) {
    if (requests.isNotEmpty()) enqueue(requests)
}
