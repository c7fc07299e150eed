/*
 * Three read states, in order from NOT_SEEN through SEEN to OPENED.
 */
package fi.jalriria.localdating

enum class MessageReadState {
    NOT_SEEN,
    SEEN,
    OPENED
}
