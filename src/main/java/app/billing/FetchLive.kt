package app.billing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import fi.jalriria.iap.TransactionEvent

/**
 * A [LiveData] whose value [fetch] delivers (it may post from any thread). The fetch runs when the
 * LiveData becomes active and again on every transaction event while it stays active, so the
 * value follows purchases and the billing connection becoming ready.
 */
fun <T> BillingApplication.fetchLive(fetch: (MutableLiveData<T>) -> Unit): LiveData<T> =
    FetchLiveData(this, fetch)

private class FetchLiveData<T>(
    private val app: BillingApplication,
    private val fetch: (MutableLiveData<T>) -> Unit
) : MutableLiveData<T>() {

    // Kept in a field so the same lambda instance is passed to add and remove.
    private val listener: (TransactionEvent) -> Unit = {
        fetch(this)
    }

    // Registers before the first fetch, so a transaction during the fetch triggers another one.
    override fun onActive() {
        app.getTransactionListeners().add(listener)
        fetch(this)
        super.onActive()
    }

    override fun onInactive() {
        app.getTransactionListeners().remove(listener)
        super.onInactive()
    }
}
