package cards

/**
 * A wizard card that takes picked photos. The index is the photo slot that asked for the pick;
 * imageFile is the picked image's uri, or null when nothing was picked. Returns true when the card
 * took the photo.
 */
interface ImagePickCallback {
    fun onImagePick(index: Int, imageFile: String?): Boolean
}
