/*
 * Finds HTTP routes in Python files that import aiohttp and turns them into API endpoints,
 * including the URL prefixes they get from sub-application mounting. `scan` makes three passes
 * over the accepted files. The first pass records the variables assigned from `Application(...)`
 * and `RouteTableDef(...)` as "file path:name" keys. The second reads `add_routes` and
 * `add_subapp` calls on those applications into mount edges, and builds a `PythonMounts` tree
 * rooted at applications that are never mounted. The third finds routes from aiohttp.web helper
 * calls, `app.router.add_*` calls and RouteTableDef decorators, and looks up each route's owner in
 * the tree to get its prefixes.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.ImportResolver.resolveImportedName

class AiohttpRouteScanner : FrameworkScanner {
    override val framework: String = "aiohttp"

    private companion object {
        private val aiohttpModules = setOf("aiohttp")
        /**
         * Names that may follow the aiohttp.web module in a helper call, such as `web.get` or
         * `web.route`; only `isAiohttpWebCall` uses them.
         */
        private val routeFunctions = PythonAstScanner.httpMethods + setOf("route", "view")
    }

    /**
     * `scan` reuses this as its file filter, so only `.py` files whose imports reach the `aiohttp`
     * root package take part in any pass.
     */
    override fun accepts(file: DiscoveryContext): Boolean =
        file.source.path.endsWith(".py") &&
            ImportTable.importsFromAnyRoot(file, aiohttpModules)

    override fun scan(tree: ProjectTree): ApiScan {
        val emitter = ScanCollector(
            framework,
            listOf("Middleware and response schemas are not resolved"),
        )
        val files = tree.files.filter(::accepts)
        // Each import table is built once per file and reused in the first and third passes.
        val tables = files.associateWith { ImportTable.collectImports(it) }
        // Keys use the same "file path:name" form that `resolveQualifiedName` returns, so later
        // passes can test membership directly; linked sets drop duplicates and keep a stable
        // order.
        val applicationRouters = linkedSetOf<String>()
        val routeTableDefs = linkedSetOf<String>()
        files.forEach { file ->
            val table = tables.getValue(file)
            PythonAstScanner.findCallAssignments(file, table, aiohttpModules, setOf("Application")).forEach { (name, _) ->
                applicationRouters += "${file.source.path}:$name"
            }
            PythonAstScanner.findCallAssignments(file, table, aiohttpModules, setOf("RouteTableDef")).forEach { (name, _) ->
                routeTableDefs += "${file.source.path}:$name"
            }
        }
        val edges = mutableListOf<PythonMounts.Edge>()
        files.forEach { file ->
            file.callSites()
                .filter(::isRouteRegistration)
                .forEach { site ->
                    val parent = site.receiver ?: return@forEach
                    // Registrations count only when the receiver resolves to a recorded
                    // Application; calls on any other object give no edge.
                    val parentQualified = file.resolveQualifiedName(tree, parent)
                        ?.takeIf { it in applicationRouters }
                        ?: return@forEach
                    when (site.name) {
                        "add_routes" -> {
                            val child = site.arguments.getOrNull(0) ?: return@forEach
                            // Only a bare or dotted name can be followed to a definition, e.g.
                            // `app.add_routes(routes)` links "app.py:app" to the "routes" variable
                            // with an empty prefix. An inline list gives no edge here; the third
                            // pass attributes those routes to the app through their enclosing
                            // `add_routes` call.
                            if (child.type != "identifier" && child.type != "attribute") return@forEach
                            val childQualified = file.resolveQualifiedName(tree, file.sourceText(child))
                                ?: return@forEach
                            edges += PythonMounts.Edge(parentQualified, childQualified, "")
                        }
                        "add_subapp" -> {
                            // `add_subapp(prefix, subapp)`: the sub-application is the second
                            // argument, and the prefix literal becomes the edge's path segment.
                            val prefixNode = site.arguments.getOrNull(0)
                            val child = site.arguments.getOrNull(1) ?: return@forEach
                            val childQualified = file.resolveQualifiedName(tree, file.sourceText(child))
                                ?: return@forEach
                            edges += PythonMounts.Edge(
                                parentQualified,
                                childQualified,
                                PythonAstScanner.resolveStringLiteral(file, prefixNode),
                            )
                        }
                    }
                }
        }
        // Applications that are never mounted as a sub-app are the roots of the mount tree.
        val mounts = PythonMounts(
            applicationRouters
                .filter { router -> edges.none { it.child == router } }
                .associateWith { "" },
            edges,
        )

        // Third pass: the mount tree is complete by now, so each route owner can be looked up for
        // its prefixes.
        files.forEach { file ->
            val table = tables.getValue(file)
            file.callSites()
                .filter { isAiohttpWebCall(file, table, it) }
                .forEach { site ->
                    val addRoutes = site.node.ancestors()
                        .filter(::isCallNode)
                        .mapNotNull { CallSiteParser.callSite(file, it) }
                        .firstOrNull { it.name == "add_routes" }
                    // Without an enclosing add_routes call, the route list is owned by its module-level variable.
                    val owner = addRoutes?.receiver?.let { file.resolveQualifiedName(tree, it) } ?: run {
                        // Fallback owner: the nearest enclosing assignment whose grandparent is
                        // the module root, i.e. a top-level statement. For `routes =
                        // [web.get("/a", a)]` in api.py the owner is "api.py:routes", which an
                        // `add_routes(routes)` edge may mount.
                        val container = site.node.ancestors()
                            .firstOrNull {
                                it.type == "assignment" && it.parent?.parent == file.tree.root
                            }
                        val variable = container?.field("left")
                        variable?.let { "${file.source.path}:${file.sourceText(it)}" }
                    }
                    // An owner missing from the tree yields one empty prefix plus a note that the
                    // paths are relative.
                    val (prefixes, ownershipLimitations) = mountPaths(mounts, owner)
                    // The `route` helper takes (method, path, handler). The `view` helper passes
                    // null methods so `emitRoute` can read them from the view class. Any other
                    // matched name is itself the HTTP method.
                    when (site.name) {
                        "route" -> emitter.addRoute(
                            tree = tree,
                            file = file,
                            node = site.node,
                            methods = resolveMethods(file, PythonAstScanner.findArgument(file, site, 0, "method")),
                            path = PythonAstScanner.findArgument(file, site, 1, "path"),
                            handler = PythonAstScanner.findArgument(file, site, 2, "handler"),
                            prefixes = prefixes,
                            ownershipLimitations = ownershipLimitations,
                        )
                        "view" -> emitter.addRoute(
                            tree = tree,
                            file = file,
                            node = site.node,
                            methods = null,
                            path = PythonAstScanner.findArgument(file, site, 0, "path"),
                            handler = PythonAstScanner.findArgument(file, site, 1, "handler"),
                            prefixes = prefixes,
                            ownershipLimitations = ownershipLimitations,
                        )
                        else -> emitter.addRoute(
                            tree = tree,
                            file = file,
                            node = site.node,
                            methods = listOf(site.name),
                            path = PythonAstScanner.findArgument(file, site, 0, "path"),
                            handler = PythonAstScanner.findArgument(file, site, 1, "handler"),
                            prefixes = prefixes,
                            ownershipLimitations = ownershipLimitations,
                        )
                    }
                }
            // `isRouterAddCall` only passes sites whose receiver ends in ".router", so the
            // receiver is non-null here. Stripping that suffix turns `app.router` into `app` for
            // resolution.
            file.callSites()
                .filter(::isRouterAddCall)
                .forEach { site ->
                    val receiver = site.receiver!!
                    val owner = file.resolveQualifiedName(
                        tree,
                        receiver.removeSuffix(".router"),
                    ) ?: return@forEach
                    if (owner !in applicationRouters) return@forEach
                    val (prefixes, ownershipLimitations) = mountPaths(mounts, owner)
                    // `add_get` becomes `get`; names that are not route, view or an HTTP method
                    // (such as `add_static`) fall to the else branch and are ignored.
                    when (val method = site.name.removePrefix("add_")) {
                        "route" -> emitter.addRoute(
                            tree = tree,
                            file = file,
                            node = site.node,
                            methods = resolveMethods(file, PythonAstScanner.findArgument(file, site, 0, "method")),
                            path = PythonAstScanner.findArgument(file, site, 1, "path"),
                            handler = PythonAstScanner.findArgument(file, site, 2, "handler"),
                            prefixes = prefixes,
                            ownershipLimitations = ownershipLimitations,
                        )
                        "view" -> emitter.addRoute(
                            tree = tree,
                            file = file,
                            node = site.node,
                            methods = null,
                            path = PythonAstScanner.findArgument(file, site, 0, "path"),
                            handler = PythonAstScanner.findArgument(file, site, 1, "handler"),
                            prefixes = prefixes,
                            ownershipLimitations = ownershipLimitations,
                        )
                        else -> if (method in PythonAstScanner.httpMethods) {
                            emitter.addRoute(
                                tree = tree,
                                file = file,
                                node = site.node,
                                methods = listOf(method),
                                path = PythonAstScanner.findArgument(file, site, 0, "path"),
                                handler = PythonAstScanner.findArgument(file, site, 1, "handler"),
                                prefixes = prefixes,
                                ownershipLimitations = ownershipLimitations,
                            )
                        }
                    }
                }
            // Decorator pass: for `@routes.get("/x")` on a function, the decorated definition
            // itself is the route target, so no handler lookup is needed. The owner must be a
            // recorded RouteTableDef variable.
            file.tree.root.descendants()
                .filter(::isDecoratedDefinition)
                .forEach { wrapper ->
                    val definition = wrapper.field("definition") ?: return@forEach
                    wrapper.namedChildren()
                        .filter { it.type == "decorator" }
                        .forEach { decoratorNode ->
                            val call = decoratorNode.namedChildren()
                                .firstOrNull()
                                ?.takeIf { it.type == "call" }
                                ?: return@forEach
                            val site = CallSiteParser.callSite(file, call) ?: return@forEach
                            val receiver = site.receiver ?: return@forEach
                            val owner = file.resolveQualifiedName(tree, receiver)
                                ?.takeIf { it in routeTableDefs }
                                ?: return@forEach
                            val (prefixes, ownershipLimitations) = mountPaths(mounts, owner)
                            val target = Pair(file, definition)
                            when (site.name) {
                                "route" -> emitter.emitRoute(
                                    file = file,
                                    node = decoratorNode,
                                    methods = resolveMethods(file, PythonAstScanner.findArgument(file, site, 0, "method")),
                                    path = PythonAstScanner.findArgument(file, site, 1, "path"),
                                    target = target,
                                    prefixes = prefixes,
                                    ownershipLimitations = ownershipLimitations,
                                )
                                "view" -> emitter.emitRoute(
                                    file = file,
                                    node = decoratorNode,
                                    methods = null,
                                    path = PythonAstScanner.findArgument(file, site, 0, "path"),
                                    target = target,
                                    prefixes = prefixes,
                                    ownershipLimitations = ownershipLimitations,
                                )
                                else -> if (site.name in PythonAstScanner.httpMethods) {
                                    emitter.emitRoute(
                                        file = file,
                                        node = decoratorNode,
                                        methods = listOf(site.name),
                                        path = PythonAstScanner.findArgument(file, site, 0, "path"),
                                        target = target,
                                        prefixes = prefixes,
                                        ownershipLimitations = ownershipLimitations,
                                    )
                                }
                            }
                        }
                }
        }

        return emitter.toScan()
    }

    /**
     * Resolves the handler to its definition only when it is a name or an attribute. A lambda or a
     * call gives a null target, and the route is still emitted without one.
     */
    private fun ScanCollector.addRoute(
        tree: ProjectTree,
        file: DiscoveryContext,
        node: SyntaxNode,
        methods: List<String>?,
        path: SyntaxNode?,
        handler: SyntaxNode?,
        prefixes: List<String>,
        ownershipLimitations: List<String>,
    ) {
        emitRoute(
            file = file,
            node = node,
            methods = methods,
            path = path,
            target = handler
                ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                ?.let { PythonAstScanner.resolveDefinition(tree, file, file.sourceText(it)) },
            prefixes = prefixes,
            ownershipLimitations = ownershipLimitations,
        )
    }

    /**
     * Turns one registration into endpoints or a diagnostic. It requires a literal path and at
     * least one method, and passes each mount prefix, the route path and the `toPythonPath` parser
     * on to `addEndpoints`.
     */
    private fun ScanCollector.emitRoute(
        file: DiscoveryContext,
        node: SyntaxNode,
        methods: List<String>?,
        path: SyntaxNode?,
        target: Pair<DiscoveryContext, SyntaxNode>?,
        prefixes: List<String>,
        ownershipLimitations: List<String>,
    ) {
        var resolvedMethods = methods
        val pathValue = PythonAstScanner.resolveStringLiteral(file, path)
        // For a view, methods come from the handler methods that `findRoutes` finds on the class.
        // A function target or an unresolved target leaves them null, so the route is dropped
        // below.
        if (resolvedMethods == null && target?.second?.type == "class_definition") {
            resolvedMethods = PythonAstScanner.findRoutes(target.first, target.second).map { it.first }
        }
        // A non-literal path, a non-literal or unknown method, or a view without a resolvable
        // class all end here: one UNRESOLVED_ROUTE diagnostic is added at the call or decorator,
        // and no endpoint is emitted.
        if (pathValue == null || resolvedMethods.isNullOrEmpty()) {
            addDiagnostic(
                context = file,
                site = node,
                code = "UNRESOLVED_ROUTE",
                message = "aiohttp route path, method or view class is not literal; omitted.",
            )
            return
        }
        addEndpoints(
            context = file,
            site = node,
            methods = resolvedMethods!!,
            mountPrefixes = prefixes,
            routePath = pathValue!!,
            resolvePath = ::toPythonPath,
            parent = target,
            extraNotes = ownershipLimitations,
        )
    }

    /**
     * Accepts a string literal such as "POST", or an attribute such as `hdrs.METH_POST`, which is
     * reduced to "POST". The value must match `httpMethods` after lowercasing and is returned as a
     * one-element list; anything else gives null.
     */
    private fun resolveMethods(file: DiscoveryContext, node: SyntaxNode?): List<String>? {
        if (node == null) return null
        val value = (
            PythonAstScanner.resolveStringLiteral(file, node)
                ?: run {
                    if (node.type != "attribute") return@run null
                    node.field("attribute")?.let(file::sourceText)
                        ?.removePrefix("METH_")
                }
            )
            ?.takeIf { it.lowercase() in PythonAstScanner.httpMethods }
        return value?.let(::listOf)
    }

    private fun toPythonPath(value: String): PythonPath? = PythonPathFactory.parse(value)

    /**
     * Follows imports from this file to the file that defines `name`, and returns the same "file
     * path:name" key form used by the router sets. A null name or an unresolved import gives null.
     */
    private fun DiscoveryContext.resolveQualifiedName(
        tree: ProjectTree,
        name: String?,
    ): String? {
        val target = resolveImportedName(tree, this, name ?: return null) ?: return null
        return "${target.first.source.path}:${target.second}"
    }

    /**
     * Walks the whole syntax tree on every call and drops call nodes that `CallSiteParser` cannot
     * parse; `scan` calls it three times per file.
     */
    private fun DiscoveryContext.callSites(): Sequence<CallSite> = tree.root.descendants()
        .filter(::isCallExpression)
        .mapNotNull { CallSiteParser.callSite(this, it) }

    /**
     * Returns (prefixes, notes): for an owner known to the tree, all of its mount paths with no
     * notes. Otherwise it returns a single empty prefix with one note, so routes are still emitted
     * with their bare paths.
     */
    private fun mountPaths(
        mounts: PythonMounts,
        owner: String?,
    ): Pair<List<String>, List<String>> =
        if (owner != null && owner in mounts) {
            Pair(mounts.mountPaths(owner), emptyList())
        } else {
            Pair(
                listOf(""),
                listOf(
                    "Routes not added to an app in this folder; their paths are relative to where they are added",
                ),
            )
        }

    private fun isRouteRegistration(site: CallSite): Boolean =
        site.name == "add_routes" || site.name == "add_subapp"

    private fun isAiohttpWebCall(
        file: DiscoveryContext,
        table: ImportTable,
        site: CallSite,
    ): Boolean {
        // Uses the callee's source text, e.g. `web.get`. The text must match an aiohttp import and
        // one of `routeFunctions`, and must also resolve to a name under aiohttp.web.
        val functionNode = site.node.field("function")
        val function = functionNode?.let(file::sourceText) ?: return false
        if (!table.matches(function, aiohttpModules, routeFunctions)) return false
        return table.resolveName(function)?.startsWith("aiohttp.web") == true
    }

    private fun isCallNode(node: SyntaxNode): Boolean = node.type == "call"

    /**
     * Matches calls such as `app.router.add_get(...)`; the receiver must end in ".router".
     */
    private fun isRouterAddCall(site: CallSite): Boolean =
        site.name.startsWith("add_") && site.receiver?.endsWith(".router") == true

    private fun isDecoratedDefinition(node: SyntaxNode): Boolean = node.type == "decorated_definition"

    private fun isCallExpression(node: SyntaxNode): Boolean = node.type == "call"
}
