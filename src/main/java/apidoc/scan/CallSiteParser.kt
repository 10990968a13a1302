package apidoc.scan

import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.discover.CallSite

internal object CallSiteParser {
    fun callSite(context: DiscoveryContext, node: SyntaxNode): CallSite? = when (node.type) {
        "call" -> {
            val fn = node.field("function") ?: return null
            CallSite(
                node = node,
                name = context.sourceText(fn.field("attribute") ?: fn),
                receiver = fn.field("object")?.let(context::sourceText),
                arguments = argumentNodes(node),
            )
        }
        "call_expression" -> {
            val fn = node.field("function")
            if (fn != null) {
                CallSite(
                    node = node,
                    name = context.sourceText(fn.field("property") ?: fn.field("field") ?: fn),
                    receiver = (fn.field("object") ?: fn.field("operand"))?.let(context::sourceText),
                    arguments = argumentNodes(node),
                )
            } else {
                val head = node.children().firstOrNull { it.type != "call_suffix" } ?: return null
                // When the head is itself a call, this reuses the inner call's name and arguments
                // but reports the outer node. Callers comparing the site's node with the node they
                // passed then still match.
                if (head.type == "call_expression") callSite(context, head)?.copy(node = node)
                else {
                    // Without a function field, the head text carries the dotted name.
                    val text = context.sourceText(head)
                    CallSite(
                        node = node,
                        name = text.substringAfterLast('.').substringBefore('<').trim(),
                        receiver = text.substringBeforeLast('.', "").ifBlank { null },
                        arguments = node.children()
                            .firstOrNull { it.type == "call_suffix" }
                            ?.children()?.firstOrNull { it.type == "value_arguments" }
                            ?.children()?.filter { it.type == "value_argument" }
                            .orEmpty(),
                    )
                }
            }
        }
        else -> null
    }

    /** The expression carried by an argument node, looking through a `value_argument` wrapper. */
    fun argumentValue(context: DiscoveryContext, node: SyntaxNode): SyntaxNode =
        if (node.type == "value_argument") node.children().lastOrNull() ?: node else node

    /** The value of a keyword argument such as `path = "..."`. */
    fun keywordArgument(context: DiscoveryContext, site: CallSite, argumentName: String): SyntaxNode? =
        site.arguments.firstOrNull { argument ->
            argument.type == "keyword_argument" && argument.field("name")?.let(context::sourceText) == argumentName
        }?.field("value")

    /**
     * Joins non-empty path segments, trimming slashes from each, behind one leading slash;
     * a trailing slash on the final segment is kept.
     */
    fun joinPath(segments: List<String>): String {
        // For example, ["/api/", "", "users"] drops the empty segment and trims each one to "api"
        // and "users", giving "/api/users". An empty list gives "/".
        val joined = "/" + segments.filter(String::isNotEmpty)
            .joinToString("/") { it.trim('/') }.trim('/')
        // The "/" check stops input made only of slashes, such as ["/"], from becoming "//".
        if (joined != "/" && segments.lastOrNull()?.endsWith('/') == true) return "$joined/"
        return joined
    }

    /** Converts colon-style path parameters (`:id`) to the brace form (`{id}`). */
    fun convertPathParams(path: String): String =
        Regex("""(^|/):([A-Za-z_]\w*)(?=/|$)""").replace(path) { match ->
            match.groupValues[1] + "{" + match.groupValues[2] + "}"
        }

    /** Extracts path parameters from a brace-form path, each marked required. */
    fun parsePathParams(path: String): List<ApiParameter> =
        HttpMethods.pathParamRegex.findAll(path).map { match ->
            ApiParameter(match.groupValues[1], "path", required = true, schema = mapOf("type" to "string"))
        }.toList()

    /**
     * The id uses httpMethod as passed, not uppercased. Two endpoints starting on the same line
     * with the same method and path get the same id.
     */
    fun buildEndpoint(
        context: DiscoveryContext,
        node: SyntaxNode,
        name: String,
        httpMethod: String,
        path: String,
        notes: List<String> = emptyList(),
    ): ApiEndpoint = ApiEndpoint(
        id = "${context.source.path}:${node.startLine}:$httpMethod:$path",
        method = httpMethod.uppercase(),
        path = path,
        framework = name,
        source = context.evidenceOf(node),
        parameters = parsePathParams(path),
        notes = listOf(
            "Authentication and middleware are not resolved",
            "Response statuses and schemas need review",
        ) + notes,
        sourceSnippet = context.sourceText(node),
    )

    /**
     * Trivia nodes are skipped so that arguments holds only real argument nodes and firstOrNull()
     * picks the first real one.
     */
    private fun argumentNodes(node: SyntaxNode): List<SyntaxNode> =
        node.field("arguments")?.children()?.filter { !it.isTrivia }.orEmpty()
}

/** Punctuation, keywords and comments: nodes that carry no argument or value. */
internal val SyntaxNode.isTrivia: Boolean get() = !isNamed || isExtra
