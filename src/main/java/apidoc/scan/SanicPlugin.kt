/*
 * Lists the HTTP routes and websocket routes of Sanic projects by reading the syntax trees of
 * Python files that import from `sanic`. First, it records in tables keyed by `file:name` the
 * application variables, the blueprint variables with their prefixes, and the blueprint groups,
 * then adds group-member and `.blueprint(...)` mounts as edges of a `PythonMounts` graph rooted at
 * the applications. A second pass over each file then finds route decorators and `add_route`-style
 * calls, resolves each receiver through that graph to the list of prefixes it is reachable under,
 * and hands literal paths to a `ScanCollector`. The order matters: every table must be complete
 * before edges are built, and the graph must exist before any route receiver is resolved.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.ImportResolver.resolveImportedName

/**
 * Lifts Sanic's routes. An *application* is a variable assigned a `Sanic(...)`
 * call; a *blueprint* is a variable assigned a `Blueprint("name",
 * url_prefix=...)` call.
 *
 * Two route shapes are honoured:
 *
 * - **Decorated handler** — `@app.route("/x", methods=["POST"])`,
 *   `@bp.get("/x")`-style method decorators, `@bp.websocket("/ws")`, the
 *   handler being the (possibly `async`) function the decorator sits on.
 *
 * - **Registered handler** — `app.add_route(handler, "/x", methods=["GET"])` /
 *   `bp.add_route(...)` / `app.add_websocket_route(handler, "/ws")`, the
 *   handler being resolved to its definition in the tree.
 *
 * Route prefixes compose through the blueprint table: each blueprint instance
 * records its own `url_prefix`, and `app.blueprint(bp, url_prefix=...)` or a
 * blueprint group mounts it under a parent, optionally overriding the prefix.
 *
 * Routes whose handler or path is not a literal are skipped and surfaced as a
 * diagnostic.
 */
class SanicPlugin : FrameworkScanner {
    /**
     * Passed to the collector as the framework label of the produced scan.
     */
    override val framework = "sanic"

    /**
     * Also used as the file filter inside `scan`, so a file that does not import from `sanic`
     * contributes neither tables nor routes.
     */
    override fun accepts(source: DiscoveryContext): Boolean =
        source.source.path.endsWith(".py") && ImportTable.importsFromAnyRoot(source, frameworkNames)

    override fun scan(tree: ProjectTree): ApiScan {
        val collector = ScanCollector(
            framework,
            listOf("Middleware, signals and response schemas are not resolved"),
        )
        val routedFiles = tree.files.filter(::accepts)
        // Import tables are built once per routed file, so `getValue` below cannot miss, because
        // its keys are exactly `routedFiles`.
        val importTables = routedFiles.associateWith { ImportTable.collectImports(it) }

        // --- Prefix and registration tables. ----------------------------------
        // Application instances are `name = Sanic(...)`. Blueprint instances are
        // `name = Blueprint("blueprint", url_prefix="/...")`. Keys take the form
        // `file:name`.
        val applications = mutableSetOf<String>()
        // A null value means a `url_prefix` was given but is not a string literal; an absent
        // prefix or `None` is stored as "" by `prefixOf`.
        val blueprintPrefixes = mutableMapOf<String, String?>()
        // Holds only blueprint groups: the group's key maps to its declaring file and call, so its
        // positional members can be resolved after all tables are filled.
        val registrations = mutableMapOf<String, Pair<DiscoveryContext, CallSite>>()

        for (source in routedFiles) {
            val imports = importTables.getValue(source)
            // Only the assigned names matter for applications; the `Sanic(...)` call itself is
            // dropped.
            PythonAstScanner.findCallAssignments(source, imports, frameworkNames, setOf("Sanic")).keys.forEach { name ->
                applications += "${source.source.path}:$name"
            }
            PythonAstScanner.findCallAssignments(source, imports, frameworkNames, setOf("Blueprint")).forEach { (name, call) ->
                val prefix = prefixOf(source, PythonAstScanner.findArgument(source, call, 1, "url_prefix"))
                blueprintPrefixes["${source.source.path}:$name"] = prefix
            }
            // A blueprint group is a prefix of its own and mounts its members.
            for ((mount, group) in PythonAstScanner.findCallAssignments(source, imports, frameworkNames, setOf("group"))) {
                // A group's prefix is read only from the keyword, because its positional arguments
                // are the members.
                blueprintPrefixes["${source.source.path}:$mount"] = prefixOf(source, CallSiteParser.keywordArgument(source, group, "url_prefix"))
                registrations["${source.source.path}:$mount"] = source to group
            }
        }

        // Group members nest under the group, keeping their own prefix.
        val edges = mutableListOf<PythonMounts.Edge>()
        // Each member keeps its own recorded prefix on the edge, which may be null when it is not
        // a literal.
        for ((mount, registration) in registrations) {
            val (declaringFile, site) = registration
            // Only plain or dotted names count as members; a member that does not resolve to a
            // known application or blueprint is dropped.
            val children = site.arguments
                .filter { it.type == "identifier" || it.type == "attribute" }
                .mapNotNull { child -> resolveReference(declaringFile, tree, applications, blueprintPrefixes, declaringFile.sourceText(child)) }
            children.forEach { child ->
                val childPrefix = blueprintPrefixes[child]
                edges += PythonMounts.Edge(mount, child, childPrefix)
            }
        }

        // `parent.blueprint(child, url_prefix=...)` mounts a blueprint (or a list
        // or tuple of them) on a parent; an explicit `url_prefix` overrides the
        // child's own prefix.
        for (source in routedFiles) {
            // Walks every call node in the file, nested or not, so `blueprint` calls inside
            // functions are also seen.
            for (site in source.tree.root.descendants().filter(::isCall).mapNotNull { CallSiteParser.callSite(source, it) }) {
                if (!isBlueprintCall(site)) continue
                // A bare `blueprint(...)` with no receiver cannot name a parent, so it is skipped.
                val parentReceiver = site.receiver ?: continue
                val parent = resolveReference(source, tree, applications, blueprintPrefixes, parentReceiver) ?: continue
                // The first positional argument is the child; keyword arguments before it are
                // passed over.
                val rawChild = site.arguments
                    .firstOrNull { it.type != "keyword_argument" } ?: continue
                // A list or tuple is flattened one level, and extra nodes such as comments are
                // filtered out.
                val childNames = when (rawChild.type) {
                    "list", "tuple" -> rawChild.namedChildren().filter { !it.isExtra }
                    else -> listOf(rawChild)
                }
                val overrideNode = CallSiteParser.keywordArgument(source, site, "url_prefix")
                for (child in childNames) {
                    val childReference = source.sourceText(child)
                    val resolved = resolveReference(source, tree, applications, blueprintPrefixes, childReference)
                        ?: continue
                    // For example, a blueprint declared with "/v1" and mounted by
                    // `app.blueprint(bp, url_prefix="/api")` gives an edge prefix of "/api", while
                    // `url_prefix=None` gives "".
                    val overrides = if (overrideNode == null) blueprintPrefixes[resolved] else prefixOf(source, overrideNode)
                    edges += PythonMounts.Edge(parent, resolved, overrides)
                }
            }
        }

        // Applications are the roots of the mount graph, each with an empty prefix.
        val prefixes = applications.associateWith { "" }

        val mounts = PythonMounts(prefixes, edges)

        // --- Individual routes. ----------------------------------------------
        for (source in routedFiles) {
            // Decorated handlers: @app.route("/x", methods=[...]), @bp.get("/x"),
            // @app.websocket("/ws"), @bp.get("/x") over an async def.
            for (decorated in source.tree.root.descendants().filter(::isDecoratedDefinition)) {
                // A decorated node with no `definition` field yields no handler, so its decorators
                // are ignored.
                val definition = decorated.field("definition") ?: continue
                val decorators = decorated.namedChildren().filter { it.type == "decorator" }
                for (decorator in decorators) {
                    val expression = decorator.namedChildren().firstOrNull() ?: continue
                    // Only called decorators are considered; a bare `@app.something` has no path
                    // argument.
                    val call = expression.takeIf { it.type == "call" } ?: continue
                    val site = CallSiteParser.callSite(source, call) ?: continue
                    // The accepted names are the shared HTTP-method set plus `route` and
                    // `websocket`.
                    if (site.name !in routeDecoratorNames && site.name !in setOf("route", "websocket")) continue
                    val receiver = site.receiver ?: continue
                    // The resolved value pairs the list of prefixes with warnings about
                    // unregistered blueprints.
                    val resolved = resolveMountedReference(source, mounts, blueprintPrefixes, tree, applications, receiver) ?: continue
                    val (prefix, unresolvedMounts) = resolved
                    // The path is the first positional argument or the `uri` keyword.
                    val path = PythonAstScanner.resolveStringLiteral(source, PythonAstScanner.findArgument(source, site, 0, "uri"))
                    if (path == null) {
                        collector.addDiagnostic(source, decorator, "UNRESOLVED_ROUTE", "Sanic route path is not a literal; omitted.")
                        continue
                    }
                    when (site.name) {
                        "websocket" -> collector.addSockets(source, decorator, prefix, path, ::pythonPath, source to definition)
                        "route" -> {
                            // If the resolver yields null for `methods`, the route defaults to
                            // GET.
                            val methods = PythonAstScanner.resolveStringList(source, CallSiteParser.keywordArgument(source, site, "methods")) ?: listOf("GET")
                            collector.addEndpoints(source, decorator, methods, prefix, path, ::pythonPath, source to definition, unresolvedMounts)
                        }
                        else -> collector.addEndpoints(source, decorator, listOf(site.name), prefix, path, ::pythonPath, source to definition, unresolvedMounts)
                    }
                }
            }

            // Registered handlers: app.add_route(handler, "/x", methods=[...]),
            // bp.add_route(...), app.add_websocket_route(handler, "/ws"). A
            // handler passed as `some_view.as_view()` resolves to `some_view`.
            for (site in source.tree.root.descendants().filter(::isCallExpression).mapNotNull { CallSiteParser.callSite(source, it) }) {
                if (!isRouteRegistration(site)) continue
                val receiver = site.receiver ?: continue
                val resolved = resolveMountedReference(source, mounts, blueprintPrefixes, tree, applications, receiver) ?: continue
                val (prefix, unresolvedMounts) = resolved
                // In `add_route` the handler is argument 0 and the path is argument 1, each also
                // accepted by keyword.
                val path = PythonAstScanner.resolveStringLiteral(source, PythonAstScanner.findArgument(source, site, 1, "uri"))
                val handler = PythonAstScanner.findArgument(source, site, 0, "handler")
                // Both must be present, and the path must be a literal; otherwise the call only
                // yields a diagnostic.
                if (path == null || handler == null) {
                    collector.addDiagnostic(source, site.node, "UNRESOLVED_ROUTE", "Sanic route path or handler is not a literal; omitted.")
                    continue
                }
                // `handler.as_view()` — capture the class reference so the
                // definition resolver finds the class.
                val asViewCall = handler.takeIf { it.type == "call" }
                // For `SomeView.as_view()`, the receiver text `SomeView` is taken as the handler
                // name.
                val asViewClass = asViewCall?.let { CallSiteParser.callSite(source, it) }?.takeIf { it.name == "as_view" }?.receiver
                // Otherwise the handler's own source text, such as `views.handler`, is looked up.
                val handlerName = asViewClass ?: source.sourceText(handler)
                // The definition may be null; it is passed on unchanged to the collector.
                val handlerDef = PythonAstScanner.resolveDefinition(tree, source, handlerName)
                when (site.name) {
                    "add_websocket_route" -> collector.addSockets(source, site.node, prefix, path, ::pythonPath, handlerDef)
                    else -> {
                        val explicitMethods = PythonAstScanner.resolveStringList(source, CallSiteParser.keywordArgument(source, site, "methods"))
                        // When the target is a class (`.as_view()` shape), use
                        // the methods of the routes it declares. An explicit
                        // `methods=[...]` is authoritative.
                        val implied = explicitMethods ?: handlerDef
                            ?.takeIf { asViewClass != null && it.second.type == "class_definition" }
                            ?.let { (file, klass) -> PythonAstScanner.findRoutes(file, klass).map { (method, _) -> method } }
                        // GET applies only when `implied` is null; a class whose discovered routes
                        // are empty gives an empty method list, which is kept.
                        val methods = implied ?: listOf("GET")
                        collector.addEndpoints(source, site.node, methods, prefix, path, ::pythonPath, handlerDef, unresolvedMounts)
                    }
                }
            }
        }

        return collector.toScan()
    }

    /**
     * Returns "" when the argument is missing or `None`, the literal string when it is one, and
     * null otherwise.
     */
    private fun prefixOf(source: DiscoveryContext, node: SyntaxNode?): String? =
        if (node == null || node.type == "none") "" else PythonAstScanner.resolveStringLiteral(source, node)

    /**
     * Given to the collector as the function that turns each path string into a `PythonPath`.
     */
    private fun pythonPath(path: String): PythonPath? = PythonPathFactory.parse(path, true)

    companion object {
        private val frameworkNames = setOf("sanic")

        // The shared HTTP-method names accepted as decorator names such as `@bp.post`.
        private val routeDecoratorNames = PythonAstScanner.httpMethods

        // Follows a name through the imports to the file and name that define it, and returns that
        // `file:name` key only if it is a known application or blueprint. For example, `bp`
        // imported in `main.py` from `api.py` resolves to the key `api.py:bp`.
        private fun resolveReference(
            source: DiscoveryContext,
            tree: ProjectTree,
            applications: Set<String>,
            blueprintPrefixes: Map<String, String?>,
            reference: String,
        ): String? {
            val resolved = resolveImportedName(tree, source, reference)
            if (resolved != null) {
                val identity = "${resolved.first.source.path}:${resolved.second}"
                return identity.takeIf { it in applications || it in blueprintPrefixes }
            }
            return null
        }

        // There are three outcomes for a known receiver: a mounted one returns all of its mount
        // paths, an unmounted one with a non-null blueprint prefix returns that prefix plus a
        // warning, and any other returns an empty prefix list.
        private fun resolveMountedReference(
            source: DiscoveryContext,
            mounts: PythonMounts,
            blueprintPrefixes: Map<String, String?>,
            tree: ProjectTree,
            applications: Set<String>,
            reference: String,
        ): Pair<List<String>, List<String>>? {
            val identity = resolveReference(source, tree, applications, blueprintPrefixes, reference) ?: return null
            if (identity in mounts) return mounts.mountPaths(identity) to emptyList()
            // This covers an identity absent from the mounts whose blueprint prefix is null or
            // which is not a blueprint at all; it returns no prefixes and no warning.
            val localPrefix = blueprintPrefixes[identity] ?: return emptyList<String>() to emptyList()
            val warning = "Blueprint $reference is not registered on an app in this folder; its path is relative to where it is registered"
            // The blueprint's own prefix stands alone, with a warning that its real path depends
            // on where it is registered.
            return listOf(localPrefix) to listOf(warning)
        }

        // Used by the blueprint-mount pass; `isCallExpression` applies the same test in the route
        // pass.
        private fun isCall(node: SyntaxNode): Boolean = node.type == "call"

        private fun isBlueprintCall(site: CallSite): Boolean =
            site.name == "blueprint"

        private fun isDecoratedDefinition(node: SyntaxNode): Boolean =
            node.type == "decorated_definition"

        private fun isCallExpression(node: SyntaxNode): Boolean =
            node.type == "call"

        // Only these two names count as registrations; any other call on an application or
        // blueprint is ignored.
        private fun isRouteRegistration(site: CallSite): Boolean =
            site.name == "add_route" || site.name == "add_websocket_route"
    }
}
