package apidoc.scan

/** Next.js file-system routing: the folder and file names of a route to its OpenAPI path. */
internal object PathRules {

    /** `[id]`, `[...slug]` and `[[...slug]]`; group 1 is the parameter's name. */
    private val dynamicSegment = Regex("""\[(?:\[\.\.\.([A-Za-z_]\w*)]|(?:\.\.\.)?([A-Za-z_]\w*))]""")

    /** Files of the pages router that wrap or replace pages and have no URL of their own. */
    private val specialPages = setOf("_app", "_document", "_error")

    /**
     * The path of an app router route from its folders below `app/`: route groups `(x)` and parallel
     * `@slot`s leave the URL as it is; null when a folder is private (`_x`) or cannot be read.
     */
    fun appRoute(dirs: List<String>): String? {
        val segments = dirs.filterNot { (it.startsWith("(") && it.endsWith(")")) || it.startsWith("@") }
        if (segments.any { it.startsWith("_") }) return null
        return join(segments)
    }

    /**
     * The path of a pages router file from its names below `pages/`, extension taken off: a last
     * `index` names its folder; `_app`, `_document` and `_error` are no routes (null).
     */
    fun pagesRoute(parts: List<String>): String? {
        if (parts.size == 1 && parts[0] in specialPages) return null
        return join(if (parts.lastOrNull() == "index") parts.dropLast(1) else parts)
    }

    /** Whether the last segment is an optional catch-all, `[[...slug]]`. */
    fun isOptionalCatchAll(segments: List<String>): Boolean =
        segments.lastOrNull()?.let { it.startsWith("[[...") && it.endsWith("]]") } == true

    /** `/a/{id}` from `a`, `[id]`; null when a segment mixes text and brackets. */
    private fun join(segments: List<String>): String? = "/" + segments.map { segment ->
        if ('[' !in segment && ']' !in segment) return@map segment
        val match = dynamicSegment.matchEntire(segment) ?: return null
        "{${match.groupValues[1].ifEmpty { match.groupValues[2] }}}"
    }.joinToString("/")
}
