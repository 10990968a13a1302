/*
 * Turns annotation and decorator syntax nodes into AnnotationSite records and reads route paths
 * from their arguments. annotationSitesOf gathers candidates from a declaration's modifiers and
 * decorator children and passes each to annotationSiteOf, which returns null for nodes of other
 * kinds. pathsOf then asks findArgument for a `path` or `value` argument and resolves it through
 * the context's string evaluation.
 */
package apidoc.scan

import com.altatix.apidoc.discover.AnnotationSite

internal object AnnotationSites {

// HTTP status constant names mapped to their numeric codes.
val HTTP_STATUS_CODES: Map<String, String> = mapOf(
    "OK" to "200",
    "CREATED" to "201",
    "ACCEPTED" to "202",
    "NO_CONTENT" to "204",
    "BAD_REQUEST" to "400",
    "UNAUTHORIZED" to "401",
    "FORBIDDEN" to "403",
    "NOT_FOUND" to "404",
    "CONFLICT" to "409",
    "INTERNAL_SERVER_ERROR" to "500",
)

fun annotationSiteOf(context: DiscoveryContext, node: SyntaxNode): AnnotationSite? {
    when (node.type) {
        "annotation", "marker_annotation" -> Unit
        // A decorator wraps a call; its name and arguments come from that call.
        "decorator" -> return node.firstNamedChild()
            ?.let { call -> CallSiteParser.callSite(context, call) }
            ?.let { callSite -> AnnotationSite(callSite.name, node, callSite.arguments) }
        else -> return null
    }

    val invocation = node.childOfType(
        "constructor_invocation",
    )
    // Tries the annotation's name field, then the type inside a constructor invocation, then a
    // direct user_type child; `@a.b.Path` becomes `Path`, and no name at all gives null.
    val name = (
        node.field("name")
            ?: invocation?.childOfType("user_type")
            ?: node.childOfType("user_type")
        )
        ?.let(context::sourceText)
        ?.substringAfterLast('.')
        ?: return null

    return AnnotationSite(
        name,
        node,
        (node.field("arguments") ?: invocation?.childOfType("value_arguments"))
            ?.children()?.filter { !it.isTrivia }
            .orEmpty(),
    )
}

fun annotationSitesOf(context: DiscoveryContext, node: SyntaxNode): List<AnnotationSite> {
    val modifierNodes = node.childOfType("modifiers", "parameter_modifiers")
        ?.children()
        .orEmpty()
    val decoratorNodes = node.children()
        .filter { it.type == "decorator" }
    // Modifier sites come first, then decorator sites; modifier children that aren't annotations
    // map to null and are dropped.
    return (modifierNodes + decoratorNodes).mapNotNull { annotationNode ->
        annotationSiteOf(context, annotationNode)
    }
}

fun pathsOf(context: DiscoveryContext, site: AnnotationSite?): List<String>? {
    // A missing annotation, or one with no arguments, yields a single empty path; arguments with
    // neither a `path` nor a usable `value` give null, meaning unresolved.
    if (site == null) return listOf("")

    val valueNode = findArgument(
        context,
        site,
        key = "path",
    ) ?: findArgument(context, site) ?: return if (site.values.isEmpty()) {
        listOf("")
    } else {
        null
    }

    context.stringValue(valueNode)?.let { return listOf(it) }
    if (valueNode.type !in PATH_ARRAY_KINDS) return null

    val paths = valueNode.namedChildren().map(context::stringValue)
    // An array resolves only if every element is a string: `["/a", "/b"]` gives both, while one
    // unresolved element or an empty array gives null.
    return paths.filterNotNull().takeIf { paths.isNotEmpty() && paths.all { it != null } }
}

fun findArgument(
    context: DiscoveryContext,
    site: AnnotationSite,
    key: String = "value",
): SyntaxNode? {
    // A labelled argument is an element_value_pair with a key field, or a value_argument with more
    // than one child whose first child is the label.
    val namedArgument = site.values.firstOrNull { argument ->
        val labelNode = argument.field("key")
            ?: argument.children().firstOrNull()
                ?.takeIf {
                    argument.type == "value_argument" && argument.children().size > 1
                }
        labelNode?.let(context::sourceText) == key
    }
    if (namedArgument != null) {
        return namedArgument.field("value") ?: namedArgument.children().lastOrNull()
    }

    // Only the default key falls back to a positional argument, so `@Path("/x")` answers `value`
    // but not `path`.
    if (key != "value") return null

    val positionalArgument = site.values.firstOrNull { argument ->
        argument.type != "element_value_pair" &&
            (argument.type != "value_argument" || argument.children().size <= 1)
    }
    return positionalArgument?.let { argument -> CallSiteParser.argumentValue(context, argument) }
}

private val PATH_ARRAY_KINDS = setOf(
    "collection_literal",
    "element_value_array_initializer",
    "array",
)
}
