/*
 * Lists the possible swipe outcomes, with NONE as one of them.
 */
package fi.jalriria.localdating

enum class SwipeChoice {
    NONE, LIKE, NOPE, SUPER_LIKE
}
