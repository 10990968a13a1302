/*
 * Turns a Pydantic model field's default expression, and an optional field-info expression, into
 * an alias, a required flag and a map of documentation facts such as default, description and
 * examples. parseField branches on the callee name of a call: Relationship, field, Field, or
 * anything else, which is read as a plain literal. evaluateLiteral reads Python literals
 * recursively and returns the NOT_LITERAL sentinel so that an unreadable node can be told apart
 * from a real None.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.SyntaxNode

/**
 * The facts of a Pydantic model field, read from its default expression.
 */
internal data class PydanticField(
    val alias: String?,
    val required: Boolean,
    val facts: Map<String, Any?>,
    val relationship: Boolean = false,
) {
    companion object {
        /**
         * When [fieldInfo] is supplied, it is parsed first; if [defaultNode] is present as well,
         * the field parsed from it is returned with its facts layered over those of [fieldInfo],
         * and its alias falling back to the one from [fieldInfo].
         */
        fun parseField(
            ctx: DiscoveryContext,
            defaultNode: SyntaxNode?,
            fieldInfo: SyntaxNode? = null,
        ): PydanticField {
            if (fieldInfo != null) {
                // The recursive call passes no field-info node, so it takes the single-node path
                // below.
                val fromInfo = parseField(ctx, fieldInfo)
                if (defaultNode == null) return fromInfo
                val fromDefault = parseField(ctx, defaultNode)
                // Required and relationship come from the default node, and its facts win on
                // shared keys: info {description "a", default 1} plus default {default 2} gives
                // default 2 with description "a".
                return fromDefault.copy(
                    alias = fromDefault.alias ?: fromInfo.alias,
                    facts = fromInfo.facts + fromDefault.facts,
                )
            }
            if (defaultNode == null) {
                // With no default expression, the field must be supplied.
                return PydanticField(alias = null, required = true, facts = emptyMap())
            }
            // The call is kept only for nodes of type "call", so any other expression falls
            // through to the literal path.
            val call = CallSiteParser.callSite(ctx, defaultNode)?.takeIf { defaultNode.type == "call" }
            // A qualified callee such as sqlmodel.Relationship is reduced to its last segment
            // before the names are compared.
            val calleeName = call?.name?.substringAfterLast('.')
            if (calleeName == "Relationship") {
                return PydanticField(alias = null, required = false, facts = emptyMap(), relationship = true)
            }
            if (call != null && calleeName == "field") {
                val defaultArgument = CallSiteParser.keywordArgument(ctx, call, "default")
                val default = defaultArgument?.let { evaluateLiteral(ctx, it) }
                // A default that is not a literal still makes the field optional, but no default
                // fact is recorded for it.
                val required = defaultArgument == null &&
                    CallSiteParser.keywordArgument(ctx, call, "default_factory") == null
                val facts = if (defaultArgument != null && default !== NOT_LITERAL) {
                    mapOf("default" to default)
                } else {
                    emptyMap()
                }
                return PydanticField(alias = null, required = required, facts = facts, relationship = false)
            }
            // A plain value or a call to any other callee is a default: "= 5" gives an optional
            // field with default 5, and "= make()" gives an optional field with no facts.
            if (call == null || calleeName != "Field") {
                val default = evaluateLiteral(ctx, defaultNode)
                return PydanticField(
                    alias = null,
                    required = false,
                    facts = if (default === NOT_LITERAL) emptyMap() else mapOf("default" to default),
                )
            }
            // Only a positional first argument counts here: Field(..., description="d") passes an
            // ellipsis and is required, while Field(3) gives default 3.
            val positionalArg = call.arguments.firstOrNull()
                ?.takeIf { it.type != "keyword_argument" }
            val defaultArg = positionalArg ?: CallSiteParser.keywordArgument(ctx, call, "default")
            // Field(default_factory=list) is optional even though it has no default.
            val required = CallSiteParser.keywordArgument(ctx, call, "default_factory") == null &&
                (defaultArg == null || defaultArg.type == "ellipsis")
            val facts = mutableMapOf<String, Any?>()
            if (!required && defaultArg != null) {
                val default = evaluateLiteral(ctx, defaultArg)
                // A None default is dropped here, whereas the plain-literal path above records it
                // as a null default.
                if (default != null && default !== NOT_LITERAL) facts["default"] = default
            }
            ctx.stringValue(CallSiteParser.keywordArgument(ctx, call, "description"))?.let { facts["description"] = it }
            // examples=[1, 2] gives example 1 and x-examples [1, 2]. An empty or unreadable list
            // records nothing.
            CallSiteParser.keywordArgument(ctx, call, "examples")?.let { arg ->
                (evaluateLiteral(ctx, arg) as? List<*>)?.takeIf { it.isNotEmpty() }?.let { listing ->
                    facts["example"] = listing.first()
                    if (listing.size > 1) facts["x-examples"] = listing
                }
            }
            // This runs after examples, so an explicit example overrides the first entry taken
            // from examples.
            CallSiteParser.keywordArgument(ctx, call, "example")?.let { arg ->
                val example = evaluateLiteral(ctx, arg)
                if (example != null && example !== NOT_LITERAL) facts["example"] = example
            }
            return PydanticField(
                alias = ctx.stringValue(CallSiteParser.keywordArgument(ctx, call, "alias")),
                required = required,
                facts = facts,
            )
        }

        /**
         * Reads a literal value from the tree. A node that is not a readable literal yields
         * [NOT_LITERAL]; Python `None` is read as a real `null`.
         */
        private fun evaluateLiteral(ctx: DiscoveryContext, node: SyntaxNode): Any? {
            return when (node.type) {
                "string" -> ctx.stringValue(node) ?: NOT_LITERAL
                "none" -> null
                "true" -> true
                "false" -> false
                "integer" -> ctx.sourceText(node).replace("_", "").toLongOrNull() ?: NOT_LITERAL
                "float" -> ctx.sourceText(node).replace("_", "").toDoubleOrNull() ?: NOT_LITERAL
                "parenthesized_expression" ->
                    node.children().firstOrNull { it.isNamed }?.let { evaluateLiteral(ctx, it) } ?: NOT_LITERAL
                "unary_operator" -> {
                    val operand = node.field("argument")?.let { evaluateLiteral(ctx, it) }
                    // Only numeric operands are accepted, so "not True" yields NOT_LITERAL.
                    if (operand is Number) {
                        // The sign is taken from the source text, so "-5" gives -5 and "+5" keeps
                        // 5.
                        val negative = ctx.sourceText(node).startsWith("-")
                        if (negative) negate(operand) else operand
                    } else {
                        NOT_LITERAL
                    }
                }
                "list", "tuple" -> {
                    // Comment nodes are skipped. One unreadable element rejects the whole
                    // sequence, and tuples also come back as Lists.
                    val elements = node.children().filter { it.isNamed && !it.isExtra }
                        .map { evaluateLiteral(ctx, it) }
                    if (elements.all { it !== NOT_LITERAL }) elements else NOT_LITERAL
                }
                "dictionary" -> {
                    val entries = node.children().filter { it.type == "pair" }.map { pair ->
                        val key = ctx.stringValue(pair.field("key"))
                        val value = pair.field("value")?.let { evaluateLiteral(ctx, it) }
                        key to value
                    }
                    if (entries.any { (key, value) -> key == null || value === NOT_LITERAL }) {
                        NOT_LITERAL
                    } else {
                        // If a key repeats, associate keeps the later value.
                        entries.associate { (key, value) -> key!! to value }
                    }
                }
                else -> NOT_LITERAL
            }
        }

        /**
         * Long stays Long, and any other Number is negated as a Double.
         */
        private fun negate(value: Number): Number = if (value is Long) -value else -value.toDouble()

        /**
         * The sentinel is compared with ===, so no value produced by evaluation can ever equal it.
         */
        private val NOT_LITERAL = Any()
    }
}
