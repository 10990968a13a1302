package apidoc.scan

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.JsonToken
import java.util.Locale

/** Finds one operation in a document's text, to change its description and nothing else. */
object OperationFinder {
    /**
     * The function that gives [text] with [description] as the description of the operation
     * [method] [path]: an existing description is replaced, else one is added as the operation's
     * first field. Every other character stays as it was. JSON text, or YAML in block style.
     * 404 when the document has no such operation, 422 when the text cannot be read or updated.
     */
    fun parse(text: String, method: String, path: String): (String) -> String =
        if (text.trimStart().startsWith("{")) json(text, method, path) else yaml(text, method, path)

    private fun missing(method: String, path: String) =
        ApiException(404, "The document has no operation ${method.uppercase(Locale.ROOT)} $path.")

    private fun json(text: String, method: String, path: String): (String) -> String = try {
        OpenApiJson.json.factory.createParser(text).use { parser ->
            if (parser.nextToken() != JsonToken.START_OBJECT) throw missing(method, path)
            for (name in listOf("paths", path, method)) {
                if (!seekField(parser, name) || parser.nextToken() != JsonToken.START_OBJECT) throw missing(method, path)
            }
            val open = parser.currentTokenLocation().charOffset.toInt()
            var firstOffset = -1
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                if (firstOffset < 0) firstOffset = parser.currentTokenLocation().charOffset.toInt()
                val field = parser.currentName()
                parser.nextToken()
                val start = parser.currentTokenLocation().charOffset.toInt()
                // Reading the text finishes the token, so the location is right after it.
                parser.text
                parser.skipChildren()
                if (field == "description") {
                    val end = parser.currentLocation().charOffset.toInt()
                    return@use { description -> text.substring(0, start) + quote(description) + text.substring(end) }
                }
            }
            // The new field is written like the first one: the same spacing around its colon.
            val colon = if (firstOffset < 0) ": " else fieldColon.find(text.substring(firstOffset))?.groupValues?.get(1) ?: ": "
            val lineBreak = text.indexOf('\n', open)
            val (before, after) = when {
                // An empty operation: the description is its only field.
                firstOffset < 0 -> "" to ""
                // Fields on their own lines: a new line with the first field's indentation.
                lineBreak in 0 until firstOffset -> {
                    val eol = if (text[lineBreak - 1] == '\r') "\r\n" else "\n"
                    eol + text.substring(text.lastIndexOf('\n', firstOffset) + 1, firstOffset) to ","
                }
                else -> "" to ","
            }
            return@use { description ->
                text.substring(0, open + 1) + before + "\"description\"" + colon + quote(description) + after + text.substring(open + 1)
            }
        }
    } catch (failure: JsonProcessingException) {
        throw ApiException(422, "The API document is not valid JSON: ${failure.originalMessage.take(160)}")
    }

    /** A JSON field name and the colon after it, with its spacing in group 1. */
    private val fieldColon = Regex("""^"(?:[^"\\]|\\.)*"([ \t]*:[ \t]*)""")

    /** Moves [parser] from an object's start to its field [name]; false at the object's end. */
    private fun seekField(parser: JsonParser, name: String): Boolean {
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            if (parser.currentName() == name) return true
            parser.nextToken()
            parser.skipChildren()
        }
        return false
    }

    /** A JSON string, which YAML reads as a double-quoted scalar too. */
    private fun quote(description: String): String = OpenApiJson.json.writeValueAsString(description)

    /** A block-style mapping key: its indentation and its unquoted text, then what follows the colon. */
    private val yamlKey = Regex("""^( *)(?:"((?:[^"\\]|\\.)*)"|'((?:[^']|'')*)'|([^\s'"#{\[][^#]*?))\s*:(?:\s+(.*))?$""")

    private class Line(val indent: Int, val key: String?, val rest: String)

    private fun yaml(text: String, method: String, path: String): (String) -> String {
        val lines = text.split("\n")
        // Blank and comment lines belong to no key.
        val parsed = lines.map { raw ->
            val line = raw.removeSuffix("\r")
            if (line.isBlank() || line.trimStart().startsWith("#")) {
                null
            } else {
                val match = yamlKey.find(line)
                val key = match?.let { m ->
                    m.groupValues[2].takeIf { m.groups[2] != null }?.replace("\\\"", "\"")?.replace("\\\\", "\\")
                        ?: m.groupValues[3].takeIf { m.groups[3] != null }?.replace("''", "'")
                        ?: m.groupValues[4]
                }
                Line(line.length - line.trimStart(' ').length, key, match?.groupValues?.get(5)?.trim().orEmpty())
            }
        }

        /** The content lines after [at] deeper than its indentation: its block, up to the index after it. */
        fun blockEnd(at: Int): Int {
            var end = at + 1
            for (i in at + 1 until lines.size) {
                val line = parsed[i] ?: continue
                if (line.indent <= parsed[at]!!.indent) break
                end = i + 1
            }
            return end
        }

        /** The child [name] of the block of line [parent] (-1: the top level). */
        fun child(parent: Int, name: String): Int? {
            val from = parent + 1
            val until = if (parent < 0) lines.size else blockEnd(parent)
            val indent = (from until until).firstNotNullOfOrNull { parsed[it] }?.indent ?: return null
            return (from until until).firstOrNull { parsed[it]?.indent == indent && parsed[it]?.key == name }
        }
        val operation = listOf("paths", path, method).fold(-1) { at, name -> child(at, name) ?: throw missing(method, path) }
        val rest = parsed[operation]!!.rest
        if (rest.isNotEmpty() && !rest.startsWith("#")) {
            throw ApiException(422, "The operation ${method.uppercase(Locale.ROOT)} $path is not in block style; it cannot be updated in place.")
        }
        val end = blockEnd(operation)
        val indent = (operation + 1 until end).firstNotNullOfOrNull { parsed[it] }?.indent ?: (parsed[operation]!!.indent + 2)
        val eol = if (lines[operation].endsWith("\r")) "\r" else ""
        val existing = (operation + 1 until end).firstOrNull { parsed[it]?.indent == indent && parsed[it]?.key == "description" }
        return { description ->
            val line = " ".repeat(indent) + "description: " + quote(description) + eol
            val updated = if (existing != null) {
                lines.subList(0, existing) + line + lines.subList(blockEnd(existing), lines.size)
            } else {
                lines.subList(0, operation + 1) + line + lines.subList(operation + 1, lines.size)
            }
            updated.joinToString("\n")
        }
    }
}
