package com.altatix.apidoc.language.typescript

/**
 * Remix's flat route names (`concerts.$id`, `_auth.login`, `concerts_.mine`, `($lang)._index`): the URL
 * path each name gives and the route it is nested in.
 */
internal object FlatRouteName {

    /** One dot-separated part of a route name: its OpenAPI path segment, or null when it adds none. */
    data class Segment(val url: String?, val optional: Boolean = false, val index: Boolean = false)

    /** The parts of [name] in order; a `.` inside `[...]` is text, not a separator. */
    fun segments(name: String): List<Segment> = split(name).map(::segment)

    /**
     * The route [name] is nested in: the longest of [names] made of its leading parts. A part with a
     * trailing `_` (`concerts_.mine`) names no route, so the route is not nested in `concerts`.
     */
    fun parentKey(name: String, names: Set<String>): String? {
        val parts = split(name)
        return (parts.size - 1 downTo 1).map { parts.take(it).joinToString(".") }.firstOrNull { it in names }
    }

    private fun segment(part: String): Segment {
        if (part == "_index") return Segment(null, index = true)
        // A pathless layout such as `_auth` wraps its routes and adds nothing to the URL.
        if (part.startsWith("_")) return Segment(null)
        val optional = part.startsWith("(") && part.endsWith(")")
        val name = part.removeSuffix("_").removeSurrounding("(", ")")
        val url = when {
            name == "$" -> "{splat}"
            name.startsWith('$') -> "{${name.drop(1)}}"
            // `[...]` escapes the characters it holds: `sitemap[.]xml` is `sitemap.xml`.
            else -> name.replace("[", "").replace("]", "")
        }
        return Segment(url, optional)
    }

    private fun split(name: String): List<String> {
        val parts = mutableListOf(StringBuilder())
        var escaped = false
        for (char in name) {
            when {
                char == '[' -> escaped = true
                char == ']' -> escaped = false
                char == '.' && !escaped -> {
                    parts += StringBuilder()
                    continue
                }
            }
            parts.last().append(char)
        }
        return parts.map { it.toString() }
    }
}
