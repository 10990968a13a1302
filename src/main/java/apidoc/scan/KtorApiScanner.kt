/*
 * Extracts HTTP endpoints from Kotlin sources that import Ktor. It walks each file's syntax tree
 * for calls named after HTTP methods. A call counts only if it sits inside a `routing` or `route`
 * call, inside a function declared on `Route`, or is made on a receiver declared as a `Route`
 * parameter. The enclosing `route` path arguments are resolved through collected constants and
 * joined with the call's own path. If a segment is unresolved or the path is not plain, a
 * diagnostic is recorded instead of an endpoint. Parameters, request body type, a single 2xx
 * status and the response schema are then read from calls nested inside the handler, and
 * `inferKotlinType` follows literals, property declarations and constructor-like calls.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.schema.PropertyNaming

/**
 * Conservative structural extractor for common Ktor routing DSL shapes.
 *
 * Kotlin `if` and `for` declarations are reported as caveats, not variants.
 */
class KtorApiScanner : FrameworkScanner {
    /**
     * Framework tag copied into every endpoint this scanner emits.
     */
    override val framework = "ktor"
    /**
     * Accepts a file only when it ends in `.kt` and at least one import header's text starts with
     * `import io.ktor.`. A file that uses routing names without such an import is never scanned.
     */
    override fun accepts(context: DiscoveryContext): Boolean =
        context.source.path.endsWith(".kt") &&
            context.tree.root
                .descendants()
                .filter { it.isImportHeader }
                .any { context.sourceText(it).startsWith("import io.ktor.") }

    /**
     * `scanFiles` filters files through `accepts` and runs `scanRoutes` on each accepted file with
     * a per-file context.
     */
    override fun scan(project: ProjectTree): ApiScan = project.scanFiles(::accepts) { context -> context.scanRoutes(project) }

    private fun DiscoveryContext.scanRoutes(project: ProjectTree): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Parameter names whose whole text is `name: Route` (for example `r: Route` gives `r`).
        // `"this"` is always added so that `this.get(...)` qualifies. A nullable `Route?`
        // parameter does not match the pattern.
        val routeReceivers =
            this.tree.root.descendants().filter {
                it.isParameterNode
            }.mapNotNull { routeParamName(this, it) }.toSet() + "this"
        val constants = ConstantCollector.collectConstants(this)
        // Drops any call site whose immediate parent node itself parses as a call site rooted at
        // that parent.
        val calls = this.tree.root.descendants().mapNotNull { CallSiteParser.callSite(this, it) }.filter { hasDifferentParent(this, it) }.toList()
        calls.filter { it.name in HttpMethods.methodNames }.forEach { site ->
            val node = site.node
            // Calls enclosing the route registration.
            val routeCalls = node.ancestors().mapNotNull { CallSiteParser.callSite(this, it) }.toList()
            // Route context is either an enclosing `routing` or `route` call, or an enclosing
            // function whose `user_type` before the parameter list has the exact text `Route`, as
            // in `fun Route.users()`.
            val isRoute =
                routeCalls.any {
                    it.name in
                        setOf(
                            "routing",
                            "route",
                        )
                } ||
                    node.ancestors().any {
                        it.type == "function_declaration" &&
                            it.children().takeWhile { part -> part.type != "function_value_parameters" }.firstOrNull { part -> part.type == "user_type" }
                                ?.let(
                                    this::sourceText,
                                ) == "Route"
                    }
            // An unqualified call needs a route context. A qualified call needs its receiver text
            // in `routeReceivers`, so `client.get("/x")` is skipped even inside `routing`.
            if ((site.receiver == null && !isRoute) || (site.receiver != null && site.receiver !in routeReceivers)) {
                return@forEach
            }
            // Ancestors arrive innermost first, so `asReversed` puts the outermost `route` first:
            // `route("/api") { route("/v1") { get("/x") } }` yields `["/api", "/v1"]`.
            val routeSelectors =
                routeCalls
                    .filter { it.name == "route" }
                    .asReversed()
            val pathSegments =
                routeSelectors
                    .map { call ->
                        call.arguments.firstOrNull()?.let { CallSiteParser.argumentValue(this, it) }?.let { ConstantCollector.evaluateExpression(this, it, constants) }
                    }
            // A call with no arguments, such as `get { }`, contributes `""` and maps to the
            // enclosing path. A first argument that cannot be evaluated gives null.
            val own =
                site.arguments.firstOrNull()?.let { CallSiteParser.argumentValue(this, it) }?.let {
                    ConstantCollector.evaluateExpression(this,
                        it,
                        constants,
                    )
                } ?: if (site.arguments.isEmpty()) "" else null
            // Omits the route when any segment or the own path is null, or when any enclosing
            // `route` call has other than exactly one argument.
            if (pathSegments.any { it == null } || own == null || routeSelectors.any { it.arguments.size != 1 }) {
                diagnostics +=
                    ApiDiagnostic(
                        "DYNAMIC_ROUTE",
                        "Ktor route has an unresolved path or method selector; omitted.",
                        evidenceOf(
                            node,
                        ),
                    )
                return@forEach
            }
            // The own path is appended after the outer segments, so the example above becomes the
            // joined form of `/api`, `/v1`, `/x`.
            val path = CallSiteParser.joinPath((pathSegments.filterNotNull() + own))
            // Any path that `isPlainPath` rejects is reported with the joined path in the message
            // and produces no endpoint.
            if (!HttpMethods.isPlainPath(path)) {
                diagnostics +=
                    ApiDiagnostic(
                        "UNSUPPORTED_PATH",
                        "Optional, wildcard or constrained Ktor path requires review: $path",
                        evidenceOf(node),
                    )
                return@forEach
            }
            // Each `pathParamRegex` match becomes a required string path parameter named by its
            // first group. Indexed reads inside the handler add optional string parameters.
            // `distinctBy` keeps the first entry per location and name, so a path and a query
            // parameter with the same name both stay.
            val parameters =
                buildList {
                    HttpMethods.pathParamRegex
                        .findAll(path)
                        .mapTo(this) { match -> ApiParameter(match.groupValues[1], "path", true, mapOf("type" to "string")) }
                    // Simple indexed request properties are common Ktor idioms. Preserve their
                    // source location for review; do not invent content-specific types.
                    node.descendants().filter { it.isIndexingExpression }.forEach { index ->
                        val receiverText = index.firstNamedChild()?.let(::sourceText).orEmpty()
                        // Only these exact receiver texts are mapped. For example,
                        // `call.request.queryParameters["page"]` gives query parameter `page`. Any
                        // other receiver, including a local alias, is ignored.
                        val location =
                            when (receiverText) {
                                "call.request.queryParameters" -> "query"
                                "call.queryParameters" -> "query"
                                "call.request.headers" -> "header"
                                "call.request.cookies" -> "cookie"
                                else -> null
                            }
                        // A name is taken only when the index holds a single named child that
                        // `stringValue` reads as a literal. A variable key yields null and no
                        // parameter.
                        val name = index.childOfType("indexing_suffix")?.namedChildren()?.singleOrNull()?.let(::stringValue)
                        if (location != null && name != null) add(ApiParameter(name, location, false, mapOf("type" to "string")))
                    }
                }.distinctBy { it.location to it.name }

            // If a route responds with more than one success status or uses more than one body
            // type, neither is selected.
            val chain = node.descendants().drop(1).mapNotNull { CallSiteParser.callSite(this, it) }.toList()
            // The chain holds every call site under the registration except the first descendant.
            // A body type comes from a `receive<T>()` type argument, or else from a single
            // argument with `::class.java` removed that is a bare identifier. Qualified or generic
            // argument texts are dropped.
            val bodyTypes =
                chain
                    .filter { call ->
                        call.receiver == "call" &&
                            call.name in
                            setOf(
                                "receive",
                                "body",
                            )
                    }.mapNotNull { call ->
                        call.node.childOfType("call_suffix")?.childOfType("type_arguments")?.namedChildren()?.singleOrNull()?.let(::sourceText)
                            ?: call.arguments.singleOrNull()?.let { CallSiteParser.argumentValue(this, it) }?.let(::sourceText)?.removeSuffix("::class.java")?.takeIf {
                                it.matches(
                                    Regex("[A-Za-z_]\\w*"),
                                )
                            }
                    }.distinct()
            // Zero or several distinct body types leave `bodyType` null, so no request schema is
            // resolved.
            val bodyType = bodyTypes.singleOrNull()
            val requestSchema = bodyType?.let { project.resolve(it, source.path) }
            // Only calls whose receiver text is exactly `call` count as responses.
            val explicitResponseCalls =
                chain.filter {
                    it.receiver == "call" &&
                        it.name in setOf(
                            "respond",
                            "respondText",
                            "json",
                        )
                }
            // Only statuses starting with `2` survive, so `"unknown"` and error codes drop out.
            // Duplicates of one code collapse to the first call. For example,
            // `respond(HttpStatusCode.Created, x)` plus `respond(y)` give `201` and `200`, two
            // candidates, and therefore no status.
            val statusCandidates =
                explicitResponseCalls.map { call -> call to resolveStatusCode(this, call) }.filter { it.second.startsWith("2") }
                    .distinctBy { it.second }
            val statusCall = statusCandidates.singleOrNull()
            val status = statusCall?.second
            // A 204 gets no schema. An explicit type argument such as `respond<User>(...)` wins.
            // `respondText` is a string. Otherwise the type of the last non-status argument is
            // inferred, using the registration node as lookup scope.
            val response =
                statusCall?.first
                    ?.takeIf { status != "204" }
                    ?.let { call ->
                        val typeArgument =
                            call.node.childOfType("call_suffix")
                                ?.childOfType("type_arguments")
                                ?.children()
                                ?.firstOrNull { it.type == "type_projection" }
                                ?.let(::sourceText)
                        // The body is the last argument whose text does not start with
                        // `HttpStatusCode`.
                        val body = call.arguments.lastOrNull { !isHttpStatusArgument(this, CallSiteParser.argumentValue(this, it)) }?.let { CallSiteParser.argumentValue(this, it) }
                        when {
                            typeArgument != null -> project.resolve(typeArgument, source.path)
                            body == null -> null
                            call.name == "respondText" -> mapOf("type" to "string")
                            else ->
                                inferKotlinType(body, node, 0)?.let { project.resolve(it, source.path) }
                        }
                    }
            // Three caveats are always present. The others depend on what stayed unresolved.
            val caveats =
                buildList {
                    add("Authentication and middleware are not resolved")
                    add("Error replies and handlers need review")
                    if (status == null) {
                        add("Response status is unresolved")
                    }
                    // 204 responses have no body.
                    if (response == null && status != "204") add("Response schema is unresolved")
                    // The check matches `receive` or `body` on any receiver, unlike `bodyTypes`,
                    // which requires `call`.
                    if (chain.any { it.name in setOf("receive", "body") } && requestSchema == null) {
                        add("Request body schema is unresolved")
                    }
                    // Any `if` or `for` ancestor counts, including one that encloses the whole
                    // routing block.
                    if (node.ancestors().any {
                            it.type in
                                setOf(
                                    "if_expression",
                                    "for_statement",
                                )
                        }
                    ) {
                        add("Route registration is conditional")
                    }
                    add("Route extension functions and caller prefixes are not resolved")
                }
            // The id includes the start line, so the same method and path registered twice in one
            // file still get distinct ids.
            endpoints +=
                ApiEndpoint(
                    id = "${source.path}:${node.startLine}:${site.name}:$path",
                    method = site.name.uppercase(),
                    path = path,
                    framework = framework,
                    source = evidenceOf(node),
                    parameters = parameters,
                    requestBody = requestSchema,
                    response = response,
                    statusCode = status,
                    notes = caveats,
                    responseContentType =
                        if (statusCall?.first?.name == "respondText") {
                            "text/plain"
                        } else {
                            "application/json"
                        },
                    requestBodyRequired = if (requestSchema != null) true else null,
                    sourceSnippet = sourceText(node),
                )
        }
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Uses the first argument that starts with `HttpStatusCode`. With none, the status is `"200"`.
     * A literal `HttpStatusCode(418)` yields `418` (exactly three digits). Otherwise the last
     * dotted segment is converted to UPPER_SNAKE_CASE, e.g. `NotFound` to `NOT_FOUND`, and looked
     * up in the table. A miss yields `"unknown"`.
     */
    private fun resolveStatusCode(
        context: DiscoveryContext,
        call: CallSite,
    ): String {
        val value =
            call.arguments.map { CallSiteParser.argumentValue(context, it) }.firstOrNull { isHttpStatusArgument(context, it) }
                ?: return "200"
        val source = context.sourceText(value)
        Regex("HttpStatusCode\\s*\\(\\s*(\\d{3})").find(source)?.let { return it.groupValues[1] }
        val name = PropertyNaming.UPPER_SNAKE_CASE.apply(source.substringAfterLast('.'))
        return AnnotationSites.HTTP_STATUS_CODES[name] ?: "unknown"
    }

    /**
     * A purely textual prefix test, so a variable holding a status code is not recognized and is
     * treated as a body argument.
     */
    private fun isHttpStatusArgument(
        context: DiscoveryContext,
        node: SyntaxNode,
    ): Boolean = context.sourceText(node).trim().startsWith("HttpStatusCode")

    /**
     * Returns a type name as source text, or null. Every recursive step adds one to `depth` and
     * the result is null once it exceeds 6, which ends chains such as `val a = b; val b = a`.
     */
    private fun DiscoveryContext.inferKotlinType(
        node: SyntaxNode,
        scope: SyntaxNode,
        depth: Int,
    ): String? {
        if (depth > 6) return null
        // String-like nodes are answered before the node-type switch.
        stringValue(node)?.let { return "String" }
        when (node.type) {
            "integer_literal" -> return "Int"
            "long_literal" -> return "Long"
            "real_literal" -> return "Double"
            "boolean_literal" -> return "Boolean"
            "string_literal", "line_string_literal" -> return "String"
            "parenthesized_expression" ->
                return node.children().firstOrNull { !it.isTrivia }?.let { inferKotlinType(it, scope, depth + 1) }
            "simple_identifier" -> {
                // Properties inside `scope` are searched before the whole file, and the first name
                // match wins. A declared `user_type` or `nullable_type` is returned as written,
                // e.g. `User?`. Otherwise the last meaningful child, normally the initializer, is
                // inferred.
                val name = sourceText(node)
                val declaration =
                    (scope.descendants() + tree.root.descendants())
                        .filter { it.isPropertyDeclaration }
                        .firstOrNull { it.childOfType("variable_declaration")?.childOfType("simple_identifier")?.let(::sourceText) == name }
                        ?: return null
                declaration.childOfType("variable_declaration")?.childOfType("user_type", "nullable_type")?.let { return sourceText(it) }
                return declaration.children().lastOrNull {
                    !it.isTrivia && it.type != "variable_declaration" &&
                        it.type != "modifiers" && it.type != "binding_pattern_kind"
                }?.let { inferKotlinType(it, scope, depth + 1) }
            }
            else -> Unit
        }
        // Every remaining node must parse as a call, or the type is unknown.
        val site = CallSiteParser.callSite(this, node) ?: return null
        return when {
            // The element type comes only from the first argument: `setOf(User(1))` gives
            // `List<User>`, and an empty `listOf()` gives null.
            site.name in KtorApiScanner.LIST_FACTORY_NAMES -> {
                val first = site.arguments.firstOrNull() ?: return null
                val inner = inferKotlinType(CallSiteParser.argumentValue(this, first), scope, depth + 1) ?: return null
                "List<$inner>"
            }
            // For `user.copy(name = "x")`, the type is inferred from the receiver expression
            // `user`.
            site.name == "copy" && site.receiver != null ->
                node.children().firstOrNull()?.children()?.firstOrNull { !it.isTrivia }?.let { inferKotlinType(it, scope, depth + 1) }
            // An unqualified capitalized call is taken as a constructor, so `User(1)` gives
            // `User`, while `Users.create()` gives null.
            site.receiver == null && site.name.firstOrNull()?.isUpperCase() == true -> site.name
            else -> null
        }
    }

    /**
     * The parameter's entire text must match, so a parameter with a default value or annotation
     * yields null.
     */
    private fun routeParamName(
        context: DiscoveryContext,
        node: SyntaxNode,
    ): String? =
        Regex(
            "^(\\w+)\\s*:\\s*Route$",
        ).matchEntire(context.sourceText(node))?.groupValues?.get(1)

    /**
     * False when the parent node parses as a call site whose node is that same parent.
     */
    private fun hasDifferentParent(
        context: DiscoveryContext,
        site: CallSite,
    ): Boolean = site.node.parent?.let { CallSiteParser.callSite(context, it) }?.node != site.node.parent
    private val SyntaxNode.isImportHeader: Boolean get() = type == "import_header"
    private val SyntaxNode.isParameterNode: Boolean get() = type == "parameter"
    private val SyntaxNode.isIndexingExpression: Boolean get() = type == "indexing_expression"
    private val SyntaxNode.isPropertyDeclaration: Boolean get() = type == "property_declaration"

    private companion object {
        /**
         * Set and mutable variants are all reported as `List<...>` by `inferKotlinType`.
         */
        private val LIST_FACTORY_NAMES =
            setOf(
                "listOf",
                "setOf",
                "mutableListOf",
                "arrayListOf",
                "listOfNotNull",
                "mutableSetOf",
            )
    }
}
