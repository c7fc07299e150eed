/*
 * Stand-in for the app's REST server (the real one can't be had here): the request body parsing
 * of the stub server, for the forms that DatingService declares (@FormUrlEncoded fields and
 * @Multipart parts), written by hand over the JDK.
 */
package stubserver

import java.net.URLDecoder

/**
 * One part of a multipart/form-data body: its form name, the file name when it carries a file,
 * its own content type and its bytes.
 */
class Part(
    val name: String,
    val fileName: String?,
    val contentType: String?,
    val bytes: ByteArray
) {
    /** The bytes as UTF-8 text, as Retrofit's scalars converter writes String, Int, Float and Boolean parts. */
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/**
 * Parses an application/x-www-form-urlencoded body (or a query string) into its fields. A name
 * given twice keeps its last value.
 */
fun parseForm(body: String?): Map<String, String> {
    if (body.isNullOrEmpty()) return emptyMap()
    return body.split("&").filter { it.isNotEmpty() }.associate { pair ->
        val at = pair.indexOf('=')
        val name = if (at < 0) pair else pair.substring(0, at)
        val value = if (at < 0) "" else pair.substring(at + 1)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}

/**
 * Splits a multipart/form-data body on the boundary named in its Content-Type header. Each part's
 * headers end at the first empty line; its content runs to the CRLF before the next boundary.
 */
fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.let { headerParam(it, "boundary") } ?: return emptyMap()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val parts = LinkedHashMap<String, Part>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        var from = start + delimiter.size
        // "--" after the boundary closes the body.
        if (from + 1 < body.size && body[from] == '-'.code.toByte() && body[from + 1] == '-'.code.toByte()) break
        if (from + 1 < body.size && body[from] == '\r'.code.toByte()) from += 2
        val next = indexOf(body, delimiter, from)
        if (next < 0) break
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), from)
        if (headerEnd in 0 until next) {
            val headers = String(body, from, headerEnd - from, Charsets.UTF_8).split("\r\n")
                .mapNotNull { line ->
                    val colon = line.indexOf(':')
                    if (colon < 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
                }.toMap()
            val disposition = headers["content-disposition"].orEmpty()
            val name = headerParam(disposition, "name")
            // The content ends with the CRLF that precedes the next delimiter.
            val contentEnd = (next - 2).coerceAtLeast(headerEnd + 4)
            if (name != null) {
                parts[name] = Part(
                    name,
                    headerParam(disposition, "filename"),
                    headers["content-type"],
                    body.copyOfRange(headerEnd + 4, contentEnd)
                )
            }
        }
        start = next
    }
    return parts
}

/**
 * Reads `key=value` or `key="value"` from a header such as Content-Type or Content-Disposition.
 */
private fun headerParam(header: String, key: String): String? =
    header.split(";").map { it.trim() }
        .firstOrNull { it.startsWith("$key=", ignoreCase = true) }
        ?.substring(key.length + 1)
        ?.trim('"')

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    var i = from
    while (i <= haystack.size - needle.size) {
        var j = 0
        while (j < needle.size && haystack[i + j] == needle[j]) j++
        if (j == needle.size) return i
        i++
    }
    return -1
}
