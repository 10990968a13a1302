package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import apidoc.scan.ImportResolver.resolveImportedName

internal object PythonAstScanner {

    // method names that findRoutes accepts by default
    val httpMethods = setOf("get", "post", "put", "patch", "delete", "head", "options")

    // static value of a plain string node. return null for f-strings, bytes, interpolation and non-raw escapes
    fun resolveStringLiteral(context: DiscoveryContext, node: SyntaxNode?): String? {
        if (node == null) return null
        // adjacent literals such as "/123" "/456" form one concatenated string
        if (node.type == "concatenated_string") {
            // Every part must be a plain literal. The inner `return null` exits the whole
            // function, so one f-string part turns the concatenation into null.
            return node.children()
                .filter { it.type == "string" }
                .map { resolveStringLiteral(context, it) ?: return null }
                .joinToString("")
        }
        if (node.type != "string") return null
        val start = node.childOfType("string_start") ?: return null
        // The prefix is the string_start text with its quotes trimmed and lowercased, e.g. `Rb"`
        // becomes "rb".
        val prefix = context.sourceText(start).trimEnd('"', '\'').lowercase()
        // This also rejects raw bytes such as "rb", since the check is per letter.
        if (prefix.contains('f') || prefix.contains('b')) return null
        if (node.childOfType("interpolation") != null) return null
        // Raw strings keep escapes exactly as written, so their source text is their value. A
        // non-raw escape would need decoding, so it is refused.
        if (!prefix.contains('r') && node.descendants().any { it.type == "escape_sequence" }) return null
        return node.children().filter { it.type == "string_content" }.joinToString("") { context.sourceText(it) }
    }

    // resolve literal list and tuple of string
    fun resolveStringList(context: DiscoveryContext, node: SyntaxNode?): List<String>? {
        if (node == null) return null
        if (node.type != "list" && node.type != "tuple") {
            // A lone string counts as a one-element list.
            return resolveStringLiteral(context, node)?.let(::listOf)
        }
        // Comment nodes are skipped. Any other element that is not a plain literal makes the whole
        // list null, not just that element.
        return node.namedChildren().filterNot { it.isExtra }.map { resolveStringLiteral(context, it) ?: return null }
    }

    // an argument of the call site, found by its position or by its keyword
    fun findArgument(context: DiscoveryContext, site: CallSite, index: Int, keyword: String): SyntaxNode? {
        // The index counts positional arguments only, and a positional match takes priority over
        // the keyword.
        val positional = site.arguments.filterNot { it.type == "keyword_argument" || it.isExtra }
        return positional.getOrNull(index) ?: CallSiteParser.keywordArgument(context, site, keyword)
    }

    // maps each variable assigned from a call whose callee matches the import table to that call site.
    // the first assignment of a name wins
    fun findCallAssignments(
        context: DiscoveryContext,
        table: ImportTable,
        roots: Set<String>,
        calleeNames: Set<String>,
    ): Map<String, CallSite> =
        context.tree.root
            .descendants()
            .filter(::isAssignment)
            .mapNotNull { node ->
                val target = node.field("left")?.takeIf { it.type == "identifier" }?.let { context.sourceText(it) } ?: return@mapNotNull null
                val site = node
                    .field("right")
                    ?.takeIf { it.type == "call" }
                    ?.let { CallSiteParser.callSite(context, it) }
                    ?: return@mapNotNull null
                val function = site.node.field("function") ?: return@mapNotNull null
                if (!table.matches(context.sourceText(function), roots, calleeNames)) return@mapNotNull null
                target to site
            }.distinctBy { it.first }.toMap()

    /**
     * Returns only a top-level function or class in the module the name resolves to.
     */
    fun resolveDefinition(
        project: ProjectTree,
        context: DiscoveryContext,
        name: String,
    ): Pair<DiscoveryContext, SyntaxNode>? {
        val (targetContext, targetName) = resolveImportedName(project, context, name) ?: return null
        // Dotted leftovers such as a nested attribute cannot be matched to a top-level name.
        if (targetName.contains('.')) return null
        val node = findTopLevelDefinition(targetContext, targetName) ?: return null
        return if (node.type == "function_definition" || node.type == "class_definition") targetContext to node else null
    }

    // resolve a call or name to a class definition, either directly or through a module-level variable assigned from a call
    fun resolveClassDefinition(
        project: ProjectTree,
        context: DiscoveryContext,
        node: SyntaxNode,
    ): Pair<DiscoveryContext, SyntaxNode>? {
        val nameNode = if (node.type == "call") node.field("function") else node
        if (nameNode == null || (nameNode.type != "identifier" && nameNode.type != "attribute")) return null
        val target = context.sourceText(nameNode)
        // the name itself may be an imported or local class
        resolveDefinition(project, context, target)?.takeIf { it.second.type == "class_definition" }?.let { return it }
        // A call whose callee is not a class stops here; only bare names follow assignments.
        if (node.type == "call") return null
        // otherwise follow a top-level `name = SomeClass(...)` assignment in the defining module
        val (targetContext, targetName) = resolveImportedName(project, context, target) ?: return null
        // Only direct module-level statements are searched, so assignments nested in blocks are
        // not followed.
        val assignment = targetContext.tree.root.children().map(::unwrapStatement).firstOrNull {
            it.type == "assignment" && it.field("left")?.let(targetContext::sourceText) == targetName
        } ?: return null
        val right = assignment.field("right") ?: return null
        // Resolves the call in the defining module's context. A call never follows another
        // assignment, so the recursion ends.
        return if (right.type == "call") resolveClassDefinition(project, targetContext, right) else null
    }

    /**
     * Maps methods named prefix+verb+suffix to routes. With prefix "on_", `on_get` gives "GET".
     */
    fun findRoutes(
        context: DiscoveryContext,
        node: SyntaxNode,
        prefix: String = "",
        suffix: String = "",
        methods: Set<String> = httpMethods,
    ): List<Pair<String, SyntaxNode>> {
        val result = mutableListOf<Pair<String, SyntaxNode>>()
        listMethods(context, node).forEach { (name, method) ->
            if (!name.startsWith(prefix) || !name.endsWith(suffix) || name.length <= prefix.length + suffix.length) return@forEach
            val httpMethod = name.substring(prefix.length, name.length - suffix.length)
            if (httpMethod in methods) result += httpMethod.uppercase() to method
        }
        return result
    }

    // functions defined directly in the node's body, with their names
    fun listMethods(context: DiscoveryContext, node: SyntaxNode): List<Pair<String, SyntaxNode>> =
        node
            .field("body")
            ?.children()
            ?.mapNotNull { node ->
                val method = if (node.type == "decorated_definition") node.field("definition") else node
                // Decorated functions are unwrapped. Nested classes and other statements are
                // ignored.
                if (method?.type != "function_definition") return@mapNotNull null
                context.sourceText(method.field("name") ?: return@mapNotNull null) to method
            }
            ?: emptyList()

    // right-hand side of the first assignment to the name in the node's body
    fun findAssignedValue(context: DiscoveryContext, node: SyntaxNode, name: String): SyntaxNode? =
        node
            .field("body")
            ?.children()?.map(::unwrapStatement)
            ?.firstOrNull {
                // The whole left side is compared as text, so tuple targets never match a single
                // name.
                it.type == "assignment" && it.field("left")?.let(context::sourceText) == name
            }?.field("right")

    // the base class names of a class as written, dotted names included
    fun listSuperclassNames(context: DiscoveryContext, node: SyntaxNode): List<String> =
        node
            .field("superclasses")
            ?.children()
            ?.filter { it.type == "identifier" || it.type == "attribute" }
            ?.map(context::sourceText)
            ?: emptyList()

    // parameter names of a function, without self and cls
    fun listParameterNames(context: DiscoveryContext, node: SyntaxNode): List<String> =
        node
            .field("parameters")
            ?.children()
            ?.mapNotNull { parameter ->
                when (parameter.type) {
                    "identifier" -> context.sourceText(parameter)
                    "default_parameter", "typed_default_parameter" -> context.sourceText(parameter.field("name") ?: return@mapNotNull null)
                    "typed_parameter" -> context.sourceText(parameter.childOfType("identifier") ?: return@mapNotNull null)
                    else -> null
                }
            }?.filterNot { it == "self" || it == "cls" }
            ?: emptyList()

    /**
     * Returns the first matching top-level function or class, looking through decorators.
     */
    private fun findTopLevelDefinition(context: DiscoveryContext, name: String): SyntaxNode? =
        context.tree.root.children()
            .asSequence()
            .map { if (it.type == "decorated_definition") it.field("definition") else it }
            .firstOrNull {
                it?.type in setOf("function_definition", "class_definition") &&
                    it?.field("name")?.let(context::sourceText) == name
            }

    private fun isAssignment(node: SyntaxNode): Boolean = node.type == "assignment"

    /** The expression an `expression_statement` wraps (an assignment is one), else the statement itself. */
    fun unwrapStatement(node: SyntaxNode): SyntaxNode =
        if (node.type == "expression_statement") node.firstNamedChild() ?: node else node
}
