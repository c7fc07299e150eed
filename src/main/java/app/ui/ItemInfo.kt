package app.ui

/**
 * The profile details that an offer and a match both show: name, age, main photo, the other
 * photos, description and distance.
 */
interface ItemInfo {
    val name: String
    val age: Int
    val photoUri: String
    val photoUris: List<String>?
    val description: String?
    val distance: Float
}
