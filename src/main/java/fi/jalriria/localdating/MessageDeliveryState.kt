/*
 * Four delivery states a message can take, from SENDING to SEEN.
 */
package fi.jalriria.localdating

enum class MessageDeliveryState {
    SENDING,
    SENT,
    NOT_SEEN,
    SEEN
}
