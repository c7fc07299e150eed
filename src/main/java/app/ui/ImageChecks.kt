package app.ui

/**
 * True for an image the server can use: an uploaded photo's id or a remote URL. A local file path
 * or a file or content URI still needs uploading, so it is not valid.
 */
fun isValidImage(image: String): Boolean {
    return image.isNotEmpty() &&
        !image.startsWith("/") &&
        !image.startsWith("file:") &&
        !image.startsWith("content:")
}
