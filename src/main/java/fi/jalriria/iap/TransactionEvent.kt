package fi.jalriria.iap

/**
 * Sent to the transaction listeners whenever the known purchases may have changed, so that
 * anything showing purchase state queries it again.
 */
enum class TransactionEvent {
    TRANSACTIONS
}
