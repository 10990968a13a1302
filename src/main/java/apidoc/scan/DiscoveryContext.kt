package apidoc.scan

import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiSource

/** Per-file state: the evidence source and its syntax tree. */
class DiscoveryContext(val source: ApiSource, val tree: SourceTree) {

    fun sourceText(node: SyntaxNode): String = tree.textOf(node)

    fun evidenceOf(node: SyntaxNode): ApiEvidence =
        ApiEvidence(source.path, node.startLine, node.endLine)

    /**
     * The literal value of [node] when it is a plain, interpolation-free string literal;
     * `null` for computed arguments or any string carrying interpolation.
     */
    fun stringValue(node: SyntaxNode?): String? {
        node ?: return null
        if (node.type !in setOf(
                "string", "string_literal", "line_string_literal", "interpreted_string_literal",
                "raw_string_literal", "template_string",
            )
        ) return null
        if (node.descendants()
                .any { it.type in setOf("interpolation", "string_interpolation", "interpolated_expression") }
        ) return null
        val text = sourceText(node)
        if (text.length < 2 || text.first() !in "\"'`" || text.last() != text.first()) return null
        if (text.length >= 6 && (text.startsWith("\"\"\"") || text.startsWith("'''"))) return null
        val value = text.substring(1, text.length - 1)
        if ('\\' in value || '$' in value || '\n' in value) return null
        return value
    }
}
