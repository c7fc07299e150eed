package common

import android.net.Uri

/**
 * True for a photo the server already holds: a bare photo id, which the server serves under
 * /photo/. A local file path or a URI with a scheme (file, content, http...) is false.
 */
fun String.isRemoteUrl(): Boolean = !startsWith("/") && Uri.parse(this).scheme == null
