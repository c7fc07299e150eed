package fi.jalriria.localdating

/**
 * The ordinal is what the server receives as gender and match_gender (0 male, 1 female), so the
 * declaration order must stay.
 */
enum class Gender {
    MALE,
    FEMALE
}
