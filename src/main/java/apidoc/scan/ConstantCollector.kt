/*
 * Builds a map from names of stored `val` properties to the strings their initializers evaluate
 * to, for resolving route paths. collectConstants walks every node of the tree and hands each
 * qualifying initializer to evaluateExpression with the constants found so far, so a constant can
 * only use names met earlier in the walk. evaluateExpression returns null as soon as any part
 * cannot be resolved.
 */
package apidoc.scan

object ConstantCollector {

/**
 * Collects string-valued `val` properties without a getter body so route paths can be
 * resolved. Names declared more than once are treated as ambiguous and excluded.
 */
fun collectConstants(context: DiscoveryContext): Map<String, String> {
    val constants = hashMapOf<String, String>()
    val ambiguous = hashSetOf<String>()
    context.tree.root.descendants().forEach { node ->
        if (!isStoredProperty(node) || !isValProperty(context, node)) return@forEach

        val propertyName = node.childOfType("variable_declaration")
            ?.childOfType("simple_identifier")
            ?.let(context::sourceText)
            ?: return@forEach
        val initializer = node.children().lastOrNull { child -> child.isNamed } ?: return@forEach
        // A repeated name is marked ambiguous only if its later initializer also resolves; the
        // first value stays in the map but the subtraction hides it from later lookups.
        val value = evaluateExpression(context, initializer, constants - ambiguous) ?: return@forEach

        if (propertyName in constants) {
            ambiguous.add(propertyName)
        } else {
            constants[propertyName] = value
        }
    }
    // After its second declaration an ambiguous name resolves no later constant; it is removed only
    // here.
    return constants - ambiguous
}

fun evaluateExpression(
    context: DiscoveryContext,
    node: SyntaxNode,
    constants: Map<String, String>,
): String? {
    context.stringValue(node)?.let { return it }

    return when (node.type) {
        "additive_expression" -> {
            // Every operator must be `+`: with BASE = "/api", `BASE + "/users"` gives
            // "/api/users", while any other operator or an unresolved operand makes the whole
            // expression null.
            val operators = node.children().filter { !it.isNamed }
            if (operators.any { context.sourceText(it) != "+" }) return null
            node.children()
                .filter(SyntaxNode::isNamed)
                .map { child -> evaluateExpression(context, child, constants) ?: return null }
                .joinToString("")
        }
        "string_literal" -> {
            // Template parts join in order and markers add nothing, so with BASE = "/api" the
            // literal `"$BASE/v1"` gives "/api/v1"; an embedded expression must have exactly one
            // named child.
            node.children()
                .filter { child -> child.isNamed }
                .map { child ->
                    when (child.type) {
                        // Escape sequences are not decoded, so such content is not resolved.
                        "string_content" -> context.sourceText(child)
                            .takeIf { '\\' !in it }
                        "interpolation_expression_end",
                        "interpolation_expression_start",
                        "interpolation_identifier_start",
                        -> ""
                        "interpolated_identifier" -> context.sourceText(child)
                            .let(constants::get)
                        "interpolated_expression" -> child.children()
                            .singleOrNull { expression -> expression.isNamed }
                            ?.let { expression -> evaluateExpression(context, expression, constants) }
                        else -> null
                    } ?: return null
                }
                .joinToString("")
        }
        "simple_identifier" -> context.sourceText(node).let(constants::get)
        "parenthesized_expression" -> node.children()
            .firstOrNull(SyntaxNode::isNamed)
            ?.let { child -> evaluateExpression(context, child, constants) }
        else -> null
    }
}

private fun isStoredProperty(node: SyntaxNode): Boolean {
    // Any function_body anywhere beneath the declaration excludes it, not only a getter body.
    return node.type == "property_declaration" &&
        node.descendants().none { child -> child.type == "function_body" }
}

private fun isValProperty(context: DiscoveryContext, node: SyntaxNode): Boolean {
    val bindingKind = node.childOfType(
        "binding_pattern_kind",
    )
    // A `var`, or a declaration with no binding kind, gives false.
    return bindingKind?.let(context::sourceText) == "val"
}
}
