/*
 * Finds Express and Fastify HTTP endpoints in TypeScript and JavaScript syntax trees, one file at
 * a time. scan keeps files that accepts approves and passes each to extractFile. extractFile works
 * in passes over shared local maps and lists. It first records which identifiers stand for a
 * framework, then which variables are apps or routers, then the use() mounts, and finally turns
 * route calls into endpoints and diagnostics. The bindings, routers and mounts must be complete
 * before the route pass, because collectPrefixes reads them to find each router's full prefix.
 */
package com.altatix.apidoc.language.typescript

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import apidoc.scan.FrameworkScanner
import apidoc.scan.HttpMethods
import apidoc.scan.ApiScanner
import apidoc.scan.CallSiteParser
import apidoc.scan.CallSiteParser.joinPath
import apidoc.scan.DiscoveryContext
import apidoc.scan.ProjectTree
import apidoc.scan.SyntaxNode
import apidoc.scan.unresolvedSchema

public class NodeAdapter : FrameworkScanner {
    override val framework = "node"

    /**
     * A file qualifies only if its language is TypeScript, TSX or JavaScript and some node imports
     * "express" or "fastify", or calls require with exactly that single argument. && binds tighter
     * than ||, so the import test and the require test are alternatives.
     */
    override fun accepts(file: DiscoveryContext): Boolean =
        ApiScanner.language(file.source.path) in setOf("typescript", "tsx", "javascript") &&
            file.tree.root.descendants().any { node ->
                node.type == "import_statement" &&
                    node.field("source")?.let(file::stringValue) in setOf("express", "fastify") ||
                    node.type == "call_expression" && CallSiteParser.callSite(file, node)?.let { site ->
                        site.name == "require" &&
                            site.arguments.singleOrNull()?.let(file::stringValue) in setOf("express", "fastify")
                    } == true
            }

    override fun scan(project: ProjectTree): ApiScan =
        project.scanFiles(this::accepts) { extractFile(it, project) }

    @Suppress("UNCHECKED_CAST")
    private fun extractFile(file: DiscoveryContext, project: ProjectTree): ApiScan = with(file) {
        // Seeded so a bare express(), fastify() or Fastify() call is recognised even when no
        // import is found.
        val bindings = mutableMapOf("express" to "express", "fastify" to "fastify", "Fastify" to "fastify")
        // Only top-level imports count, and only their default identifier, so import srv from
        // "fastify" adds srv -> fastify.
        tree.root.namedChildren().filter { it.type == "import_statement" }.forEach { import ->
            val source = import.field("source")?.let(file::stringValue)
            if (source in setOf("express", "fastify")) {
                import.childOfType("import_clause")?.childOfType("identifier")
                    ?.let { bindings[sourceText(it)] = source!! }
            }
        }
        val routers = mutableMapOf<String, Router>()
        // Collected once and reused by the mount, route and register passes.
        val calls = tree.root.descendants().mapNotNull { CallSiteParser.callSite(file, it) }.toList()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val endpoints = mutableListOf<ApiEndpoint>()
        val mounts = mutableListOf<Mount>()
        tree.root.descendants().filter { isVariableDeclarator(it) }.forEach { declarator ->
            val value = declarator.field("value") ?: return@forEach
            val call = CallSiteParser.callSite(file, value) ?: return@forEach
            val name = sourceText(declarator.field("name") ?: return@forEach) ?: return@forEach
            // The callee name matches for express(), and the receiver matches for forms such as
            // Fastify.x().
            val framework = bindings[call.name] ?: bindings[call.receiver]
            // An unqualified framework call such as const app = express() makes a root app, whose
            // prefix is "".
            if (call.receiver == null && framework != null) {
                routers[name] = Router(name, framework, root = true)
            } else if (call.name == "Router" &&
                (call.receiver in bindings || tree.root.descendants().any { it.type == "import_specifier" && sourceText(it) == "Router" })
            ) {
                // Either express.Router() or a Router named in any import specifier in the file
                // makes a non-root router that only gets a prefix through mounts.
                routers[name] = Router(name, "express", root = false)
            } else if (call.name == "require") {
                val required = call.arguments.singleOrNull()?.let(file::stringValue)
                // A binding added here only helps declarators visited after this one.
                if (required in setOf("express", "fastify")) bindings[name] = stringValue(call.arguments.single())!!
            }
        }
        calls.filter { it.name == "use" && it.receiver in routers }.forEach { use ->
            val first = use.arguments.firstOrNull()
            // use("/api", r) gives prefix "/api" and the string is dropped. use(r) gives prefix ""
            // and all arguments are scanned. use(cors(), r) gives a null prefix, the first
            // argument is dropped, and r is mounted with a prefix that collectPrefixes ignores.
            val prefix = stringValue(first) ?: if (first?.type == "identifier") "" else null
            (if (stringValue(first) != null || prefix == null) use.arguments.drop(1) else use.arguments).forEach { argument ->
                val name = sourceText(argument)
                // An identifier that is not a known router is reported rather than followed into
                // other files.
                if (name in routers) mounts += Mount(use.receiver!!, name, prefix)
                else if (argument.type == "identifier") diagnostics += ApiDiagnostic(
                    "IMPORTED_ROUTER",
                    "Express middleware/router $name is not resolved across files.",
                    evidenceOf(use.node),
                )
            }
        }
        calls.forEach { call ->
            val requestMethod = call.name.lowercase()
            // Only calls whose lowercased name is an HTTP method, or calls named exactly route, go
            // on.
            if (requestMethod !in HttpMethods.methodNames && call.name != "route") return@forEach
            var receiver = call.receiver
            var pathNode = call.arguments.firstOrNull()
            var methods = listOf(requestMethod.uppercase())
            var schemaNode: SyntaxNode? = null
            // A chained `.route(path).get(...)` takes its receiver and path from the route call.
            call.node.field("function")?.field("object")?.let { CallSiteParser.callSite(file, it) }
                ?.takeIf { it.name == "route" }?.let { chain ->
                    receiver = chain.receiver; pathNode = chain.arguments.firstOrNull()
                }
            val router = routers[receiver] ?: return@forEach
            if (call.name == "route") {
                // A plain Express app.route(path) call is skipped here, and its chained verbs are
                // handled by the chain lookup above. Only Fastify's options form is read.
                if (router.framework != "fastify") return@forEach
                val options = call.arguments.firstOrNull()?.takeIf { it.type == "object" } ?: return@forEach
                pathNode = findPairValue(options, "url")
                // method: "GET" gives ["GET"], and method: ["GET", "POST"] keeps each string
                // element. A non-string method gives an empty list, which is reported below.
                methods = findPairValue(options, "method").let { value ->
                    if (value?.type == "array") value.namedChildren().mapNotNull(file::stringValue) else listOfNotNull(stringValue(value))
                }
                schemaNode = findPairValue(options, "schema")
            } else if (router.framework == "fastify") {
                // The shorthand fastify.get(path, { schema }, handler) keeps its schema in the
                // second argument.
                schemaNode = call.arguments.getOrNull(1)?.takeIf { it.type == "object" }?.let { findPairValue(it, "schema") }
            }
            val path = stringValue(pathNode)
            // An empty list means the router is not mounted under a root app along any path with a
            // known prefix.
            val prefixes = collectPrefixes(routers, mounts, router.name)
            // path is null whenever the path argument is not a static string.
            if (path == null || prefixes.isEmpty() || methods.isEmpty()) {
                diagnostics.add(
                    ApiDiagnostic(
                        "UNRESOLVED_ROUTE", "${router.framework} path, router mount or HTTP method is unresolved; omitted.",
                        evidenceOf(call.node),
                    ),
                )
                return@forEach
            }
            // Routes declared inside a register(...) scope depend on the plugin's prefix.
            if (call.node.ancestors().mapNotNull { CallSiteParser.callSite(file, it) }.any { it.name == "register" }) {
                diagnostics.add(
                    ApiDiagnostic(
                        "PLUGIN_PREFIX",
                        "Fastify plugin scope needs prefix resolution; omitted.",
                        evidenceOf(call.node),
                    ),
                )
                return@forEach
            }
            // One endpoint is made for each prefix and method pair. return@forEach inside skips
            // only the current method.
            prefixes.forEach { prefix ->
                methods.forEach { method ->
                    if (method.lowercase() !in HttpMethods.methodNames) return@forEach
                    // With prefix "/api" and path "/users/:id", joinPath gets ["/api",
                    // "/users/:id"] before the parameters are converted.
                    val route = CallSiteParser.convertPathParams(joinPath(listOf(prefix, path)))
                    if (!HttpMethods.isPlainPath(route)) {
                        diagnostics.add(
                            ApiDiagnostic(
                                "UNSUPPORTED_PATH",
                                "Optional/wildcard Node route needs review: $route",
                                evidenceOf(call.node),
                            ),
                        )
                        return@forEach
                    }
                    val bodyNode = schemaNode?.let { findPairValue(it, "body") }
                    val request = bodyNode?.let {
                        // A $ref key anywhere in the body schema marks it unresolved, even when it
                        // is deeply nested.
                        if (it.descendants().any { child -> child.type == "pair" && pairKey(child) == "\$ref" }) {
                            unresolvedSchema("Fastify schema references require resolution")
                        } else {
                            // toLiteral throws on non-literal nodes, and the cast returns null for
                            // non-object results. Both become unresolvedSchema.
                            runCatching { toLiteral(it) as? Map<String, Any?> }.getOrNull()
                                ?: unresolvedSchema("Fastify body schema is not a static JSON object")
                        }
                    }
                    // request stays null when there is no body schema.
                    endpoints += CallSiteParser.buildEndpoint(file, call.node, router.framework, method, route, listOf("Imported routers/plugins and application-level prefixes can leave gaps"))
                        .copy(requestBody = request)
                }
            }
        }
        // Each register on a known app or router gives one diagnostic, whether or not its routes
        // were seen.
        calls.filter { it.name == "register" && it.receiver in routers }.forEach { registration ->
            diagnostics += ApiDiagnostic(
                "PLUGIN_ROUTES",
                "Fastify plugin registrations need cross-file/prefix resolution; their endpoints may be missing.",
                evidenceOf(registration.node),
            )
        }
        ApiScan(endpoints, diagnostics)
    }

    /**
     * root is true only for apps created directly from a framework binding.
     */
    private data class Router(val name: String, val framework: String, val root: Boolean)
    /**
     * prefix is null when the use() call's first argument was neither a string nor an identifier.
     */
    private data class Mount(val parent: String, val child: String, val prefix: String?)

    private fun DiscoveryContext.findPairValue(node: SyntaxNode, name: String): SyntaxNode? =
        node.namedChildren().firstOrNull { it.type == "pair" && pairKey(it) == name }?.field("value")

    /**
     * A quoted key is unquoted through stringValue. Identifier and other keys fall back to their
     * raw source text.
     */
    private fun DiscoveryContext.pairKey(node: SyntaxNode): String? =
        node.field("key")?.let { stringValue(it) ?: sourceText(it) }

    /**
     * Turns a static JSON-like node into Kotlin values: Map, List, String, Boolean, Long, Double
     * or null. Any other node throws.
     */
    private fun DiscoveryContext.toLiteral(node: SyntaxNode): Any? {
        // A number is tried as a Long first, so 5 becomes 5L and 2.5 becomes a Double. Text that
        // parses as neither gives null.
        when (node.type) {
            "string", "template_string" -> return stringValue(node)
            "number" -> return sourceText(node).toLongOrNull()
                ?: sourceText(node).toDoubleOrNull()
            "true" -> return true
            "false" -> return false
            "null" -> return null
            "array" -> return node.namedChildren().map { toLiteral(it) }
            "object" -> {
                // A spread, method or computed key fails here and throws IllegalArgumentException,
                // which the caller's runCatching turns into an unresolved schema.
                require(node.namedChildren().filterNot(SyntaxNode::isComment).all {
                    it.type == "pair" && (it.field("key")?.type ?: "") in setOf("property_identifier", "string", "number")
                })
                // A duplicate key keeps its last value, and a pair without a value maps to null.
                return node.namedChildren().filterNot(SyntaxNode::isComment).associate { pair ->
                    val key = pair.field("key")!!
                    (stringValue(key) ?: sourceText(key)) to pair.field("value")?.let { toLiteral(it) }
                }
            }
        }
        throw IllegalArgumentException("Schema is not a JSON literal")
    }

    private companion object {
        fun isVariableDeclarator(node: SyntaxNode): Boolean = node.type == "variable_declarator"

        /**
         * Walks upward from a router through every mount that names it as the child, joining each
         * parent's prefixes with the mount prefix. A router mounted in two places yields two
         * prefixes.
         */
        fun collectPrefixes(routers: Map<String, Router>, mounts: List<Mount>, router: String, seen: Set<String> = emptySet()): List<String> {
            // seen stops cycles such as a router mounted in itself, and the size cap limits
            // recursion depth to 32 levels.
            if (router in seen || seen.size >= 32) return emptyList()
            val info = routers[router] ?: return emptyList()
            if (info.root) return listOf("")
            // Mounts with a null prefix add nothing, so a router reachable only through them has
            // no prefixes.
            return mounts.filter { it.child == router && it.prefix != null }.flatMap { mount ->
                collectPrefixes(routers, mounts, mount.parent, seen + router)
                    .map { joinPath(listOf(it, mount.prefix!!)) }
            }
        }
    }
}

