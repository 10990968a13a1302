package apidoc.scan

import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.language.python.PythonPath

/**
 * Turns Python route patterns into OpenAPI paths. A pattern whose converter or regex has no
 * OpenAPI form gives null, which callers report as UNSUPPORTED_PATH.
 */
object PythonPathFactory {
    private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")
    private val placeholder = Regex("""\{[^{}]*\}|<[^<>]*>""")
    private val string = TypeMappings.string()
    private val integer = TypeMappings.integer()

    /** Schemas of the converters the frameworks share, by name. */
    private val converters: Map<String, Map<String, Any?>> = mapOf(
        "str" to string, "string" to string, "path" to string, "slug" to string, "alpha" to string,
        "int" to integer, "float" to TypeMappings.number(), "decimal" to TypeMappings.number(),
        "uuid" to string + ("format" to "uuid"),
        "date" to string + ("format" to "date"),
        "datetime" to string + ("format" to "date-time"),
        "dt" to string + ("format" to "date-time"),
    )

    /**
     * Parses a path with `{name}` / `{name:converter}` placeholders and `<...>` converters. Flask
     * and Django write `<converter:name>`; Sanic and Bottle write `<name:converter>` ([nameFirst]).
     * A converter's arguments (`int(min=1)`) are ignored; an unknown converter or a regex gives null.
     */
    fun parse(path: String, nameFirst: Boolean = false): PythonPath? {
        val out = StringBuilder()
        val parameters = mutableListOf<ApiParameter>()
        var last = 0
        for (match in placeholder.findAll(path)) {
            val literal = path.substring(last, match.range.first)
            if (literal.any { it in "{}<>" }) return null
            out.append(literal)
            last = match.range.last + 1
            val inner = match.value.substring(1, match.value.length - 1)
            val parts = inner.split(':', limit = 2)
            val (name, converter) = when {
                parts.size == 1 -> inner to null
                match.value.startsWith("{") || nameFirst -> parts[0] to parts[1]
                else -> parts[1] to parts[0]
            }
            if (!identifier.matches(name)) return null
            val schema = if (converter == null) string else converters[converter.substringBefore('(').trim()] ?: return null
            out.append("{").append(name).append("}")
            parameters += ApiParameter(name, "path", required = true, schema = schema)
        }
        val rest = path.substring(last)
        if (rest.any { it in "{}<>" }) return null
        return PythonPath(out.append(rest).toString(), parameters)
    }

    /**
     * Parses a regex route (Tornado's) such as `/users/([0-9]+)` or `/users/(?P<id>\d+)$`. A named
     * group gives its own name; unnamed groups take [parameterNames] in order (the handler's
     * arguments). Any other regex syntax, or an unnamed group without a name, gives null.
     */
    fun create(pattern: String, parameterNames: List<String>): PythonPath? {
        // Callers join the pattern behind a `/`, so its `^` anchor may follow that slash.
        val body = pattern.removePrefix("/^").removePrefix("^").removeSuffix("$")
        val out = StringBuilder()
        val parameters = mutableListOf<ApiParameter>()
        var index = 0
        while (index < body.length) {
            val char = body[index]
            when {
                // An escaped punctuation character is itself; `\d` and the like are classes.
                char == '\\' -> {
                    val next = body.getOrNull(index + 1) ?: return null
                    if (next.isLetterOrDigit()) return null
                    out.append(next)
                    index += 2
                }
                char == '(' -> {
                    val end = groupEnd(body, index) ?: return null
                    var group = body.substring(index + 1, end)
                    val name = if (group.startsWith("?P<")) {
                        group.substring(3).substringBefore('>', "").also { group = group.substringAfter('>') }
                    } else if (group.startsWith("?")) {
                        return null
                    } else {
                        parameterNames.getOrNull(parameters.size) ?: return null
                    }
                    if (!identifier.matches(name)) return null
                    val digits = group == "\\d+" || group == "[0-9]+"
                    out.append("{").append(name).append("}")
                    parameters += ApiParameter(name, "path", required = true, schema = if (digits) integer else string)
                    index = end + 1
                }
                char in ".^$*+?{}[]|)" -> return null
                else -> {
                    out.append(char)
                    index++
                }
            }
        }
        return PythonPath(out.toString(), parameters)
    }

    /** The index of the `)` closing the group opened at [start], skipping escapes and nested groups. */
    private fun groupEnd(text: String, start: Int): Int? {
        var depth = 0
        var index = start
        while (index < text.length) {
            when (text[index]) {
                '\\' -> index++
                '(' -> depth++
                ')' -> if (--depth == 0) return index
            }
            index++
        }
        return null
    }
}
