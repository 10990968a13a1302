/*
 * Finds HTTP and WebSocket endpoints declared with Starlette in Python sources and returns them as
 * one ApiScan. scan first keeps the Python files that import from starlette. For each of those
 * files it builds an import table and finds its module-level Starlette/Router assignments. It then
 * turns every Mount call whose target resolves to an imported name into a parent-to-child edge,
 * and those edges plus the never-mounted locations form a PythonMounts tree that supplies each
 * route's mount prefix. Routes are read in three forms per file (Route/WebSocketRoute calls, route
 * decorators on an assigned app or router, and add_route calls) and all go into one shared
 * ScanCollector.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.ImportResolver.resolveImportedName

/**
 * Holds no per-scan state; everything scan builds lives in its local maps and collector.
 */
public class StarletteScanner : FrameworkScanner {
    override val framework: String = "starlette"

    /**
     * scan reuses this filter, so every later getValue on importTables and assignments is keyed by
     * a file that passed both checks.
     */
    override fun accepts(file: DiscoveryContext): Boolean =
        file.source.path.endsWith(".py") && ImportTable.importsFromAnyRoot(file, starletteModules)

    override fun scan(tree: ProjectTree): ApiScan {
        // The collector gathers every endpoint, socket and diagnostic from all three route forms
        // until toScan at the end.
        val collector = ScanCollector(
            framework,
            listOf("Middleware, authentication and response schemas are not resolved"),
        )
        val candidateFiles = tree.files.filter(::accepts)
        // Import tables are built once per file; the getValue lookups below cannot miss because
        // every key comes from candidateFiles.
        val importTables = candidateFiles.associateWith { ImportTable.collectImports(it) }
        // Per file, the module-level names bound to Starlette(...) or Router(...) calls; only the
        // keys are used below, as the receivers allowed for decorators and add_route, and as
        // mount-tree locations.
        val assignments = candidateFiles.associateWith { file ->
            PythonAstScanner.findCallAssignments(
                file,
                importTables.getValue(file),
                starletteModules,
                setOf("Starlette", "Router"),
            )
        }
        val mounts =
            buildList {
                for (file in candidateFiles) {
                    // The Mount target comes from routes= first, else from the second positional
                    // argument or app=. Only a plain or dotted name is resolved, so an inline list
                    // of routes produces no edge and is covered by pathSegments instead.
                    for (call in findCalls(file, importTables.getValue(file), "Mount")) {
                        val appNode =
                            CallSiteParser.keywordArgument(file, call, "routes")
                                ?: PythonAstScanner.findArgument(file, call, 1, "app")
                        val edge =
                            appNode
                                ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                                ?.let { node ->
                                    resolveImportedName(tree, file, file.sourceText(node))
                                }?.let { (targetFile, targetName) ->
                                    val mountPath =
                                        PythonAstScanner.resolveStringLiteral(
                                            file,
                                            PythonAstScanner.findArgument(file, call, 0, "path"),
                                        )
                                    // prefix is null when the mount's own path or any enclosing
                                    // Mount path is not a literal, and the edge is still added
                                    // with a null path. Example: Mount("/v1", app=api) nested in
                                    // Mount("/api", routes=[...]) gives segments ["/api", "/v1"]
                                    // for joinPath.
                                    val prefix =
                                        pathSegments(file, importTables.getValue(file), call.node)
                                            .takeIf { mountPath != null }
                                            ?.let { it + mountPath!! }
                                    // The parent is the module-level assignment holding the Mount
                                    // call, or :root. The child is "<target file path>:<name>",
                                    // the same form that assignedLocation and the assignment keys
                                    // produce, so mountPaths can link them.
                                    PythonMounts.Edge(
                                        assignedLocation(file, call.node),
                                        "${targetFile.source.path}:$targetName",
                                        prefix?.let(CallSiteParser::joinPath),
                                    )
                                }
                        edge?.let(::add)
                    }
                }
            }
        // Route owners, app/router assignments and mount parents; those never mounted are roots.
        val parents =
            candidateFiles.flatMap { file ->
                findCalls(file, importTables.getValue(file), "Route", "WebSocketRoute")
                    .map { call -> assignedLocation(file, call.node) } +
                    assignments.getValue(file).keys.map { "${file.source.path}:$it" }
            }
        // Roots are every route owner, app/router assignment and mount parent, plus :root, minus
        // any location that some edge names as its child; associateWith also drops duplicates, and
        // each root starts with an empty prefix.
        val mountTree =
            PythonMounts(
                (parents + mounts.map { it.parent } + ":root")
                    .filter { location -> mounts.none { it.child == location } }
                    .associateWith { "" },
                mounts,
            )
        for (file in candidateFiles) {
            val importsForFile = importTables.getValue(file)
            val receiversForFile = assignments.getValue(file)
            // Route and WebSocketRoute calls get their inline Mount prefix from pathSegments. The
            // mount tree supplies the prefix of the module-level assignment that holds them.
            for (call in findCalls(file, importsForFile, "Route", "WebSocketRoute")) {
                val literal =
                    PythonAstScanner.resolveStringLiteral(
                        file,
                        PythonAstScanner.findArgument(file, call, 0, "path"),
                    )
                val prefix = pathSegments(file, importsForFile, call.node)
                val endpoint =
                    PythonAstScanner.findArgument(file, call, 1, "endpoint")
                        ?.let { argument ->
                            PythonAstScanner.resolveDefinition(
                                tree,
                                file,
                                file.sourceText(argument),
                            )
                        }
                // A non-literal path on the route or on any enclosing Mount drops the route with a
                // diagnostic rather than emitting a partial path.
                if (literal == null || prefix == null) {
                    collector.addDiagnostic(
                        file,
                        call.node,
                        "UNRESOLVED_ROUTE",
                        "Starlette route or mount path is not a literal; omitted.",
                    )
                    continue
                }
                // Example: Route("/users") inside Mount("/api", routes=[...]) inside app =
                // Starlette(...) in main.py looks up main.py:app for mountPrefix and joins
                // ["/api", "/users"] into path.
                val mountPrefix = mountTree.mountPaths(assignedLocation(file, call.node))
                val path = CallSiteParser.joinPath(prefix + literal)
                if (call.name == "WebSocketRoute") {
                    collector.addSockets(file, call.node, mountPrefix, path, ::toPythonPath, endpoint)
                    continue
                }
                // Precedence: an explicit methods= string list comes first. Next come the HTTP
                // methods findRoutes reports on an endpoint that resolves to a class definition,
                // and GET is used only when neither applies.
                val methods =
                    PythonAstScanner.resolveStringList(
                        file,
                        CallSiteParser.keywordArgument(file, call, "methods"),
                    )
                        ?: endpoint
                            ?.takeIf { it.second.type == "class_definition" }
                            ?.let { (definitionFile, definition) ->
                                PythonAstScanner
                                    .findRoutes(definitionFile, definition)
                                    .map { it.first }
                            }
                        ?: listOf("GET")
                // An empty list, from methods=[] or from a class with no handler findRoutes
                // recognises, is reported instead of producing an endpoint with no method.
                if (methods.isEmpty()) {
                    collector.addDiagnostic(
                        file,
                        call.node,
                        "UNRESOLVED_METHOD",
                        "Starlette endpoint class answers no HTTP method it declares; omitted.",
                    )
                } else {
                    collector.addEndpoints(
                        file,
                        call.node,
                        methods,
                        mountPrefix,
                        path,
                        ::toPythonPath,
                        endpoint,
                    )
                }
            }
            // Decorator form, as in @app.route(...) or @app.websocket_route(...) on a definition;
            // the decorated definition itself is the endpoint, so no cross-file resolution is
            // needed.
            for (decorated in file.tree.root.descendants()) {
                if (decorated.type != "decorated_definition") continue
                val definition = decorated.field("definition") ?: continue
                for (decorator in decorated.children().filter { it.type == "decorator" }) {
                    val call =
                        decorator.namedChildren().firstOrNull()
                            ?.takeIf { it.type == "call" }
                            ?.let { CallSiteParser.callSite(file, it) }
                            ?: continue
                    // Only receivers that are module-level Starlette/Router assignments in this
                    // same file count, so a route decorator on any other object is ignored.
                    if (call.name !in setOf("route", "websocket_route") ||
                        call.receiver !in
                        receiversForFile
                    ) {
                        continue
                    }
                    val literal =
                        PythonAstScanner.resolveStringLiteral(
                            file,
                            PythonAstScanner.findArgument(file, call, 0, "path"),
                        )
                    if (literal == null) {
                        collector.addDiagnostic(
                            file,
                            decorator,
                            "UNRESOLVED_ROUTE",
                            "Starlette route path is not a literal; omitted.",
                        )
                        continue
                    }
                    // Decorators sit outside any Mount call, so only the mount-tree prefix of the
                    // receiver applies and the literal is the whole path.
                    val prefix = mountTree.mountPaths("${file.source.path}:${call.receiver}")
                    if (call.name == "websocket_route") {
                        collector.addSockets(
                            file,
                            decorator,
                            prefix,
                            literal,
                            ::toPythonPath,
                            file to definition,
                        )
                    } else {
                        val methods =
                            PythonAstScanner.resolveStringList(
                                file,
                                CallSiteParser.keywordArgument(file, call, "methods"),
                            ) ?: listOf("GET")
                        collector.addEndpoints(
                            file,
                            decorator,
                            methods,
                            prefix,
                            literal,
                            ::toPythonPath,
                            file to definition,
                        )
                    }
                }
            }
            // Imperative form, app.add_route(path, route) or add_websocket_route, on an assigned
            // receiver; unlike the other two forms, a non-literal path is skipped here without a
            // diagnostic.
            for (call in file.tree.root.descendants()
                .filter { it.type == "call" }
                .mapNotNull { CallSiteParser.callSite(file, it) }
                .filter { call -> isAddRouteCall(receiversForFile, call) }) {
                val literal =
                    PythonAstScanner.resolveStringLiteral(
                        file,
                        PythonAstScanner.findArgument(file, call, 0, "path"),
                    ) ?: continue
                // The endpoint is the second positional argument or route=, resolved through the
                // project tree as Route endpoints are; it stays null when no definition is found.
                val endpoint =
                    PythonAstScanner.findArgument(file, call, 1, "route")
                        ?.let { argument ->
                            PythonAstScanner.resolveDefinition(
                                tree,
                                file,
                                file.sourceText(argument),
                            )
                        }
                val prefix = mountTree.mountPaths("${file.source.path}:${call.receiver}")
                if (call.name == "add_websocket_route") {
                    collector.addSockets(
                        file,
                        call.node,
                        prefix,
                        literal,
                        ::toPythonPath,
                        endpoint,
                    )
                } else {
                    val methods =
                        PythonAstScanner.resolveStringList(
                            file,
                            CallSiteParser.keywordArgument(file, call, "methods"),
                        ) ?: listOf("GET")
                    collector.addEndpoints(
                        file,
                        call.node,
                        methods,
                        prefix,
                        literal,
                        ::toPythonPath,
                        endpoint,
                    )
                }
            }
        }
        // toScan runs once, after every candidate file has been processed.
        return collector.toScan()
    }

    /**
     * Passed by reference to the collector, which converts each joined path with it; a null result
     * comes from PythonPathFactory.parse.
     */
    private fun toPythonPath(path: String): PythonPath? = PythonPathFactory.parse(path, false)

    /**
     * Literal of the first positional or path= argument of call in this file; null when
     * resolveStringLiteral cannot resolve it.
     */
    private fun DiscoveryContext.routePath(call: CallSite): String? =
        PythonAstScanner.resolveStringLiteral(
            this,
            PythonAstScanner.findArgument(this, call, 0, "path"),
        )

    // Path literals of the enclosing Mount(...) calls, outermost first; null if any is not a literal.
    private fun pathSegments(
        file: DiscoveryContext,
        imports: ImportTable,
        node: SyntaxNode,
    ): List<String>? {
        // reversed turns the ancestor order into outermost first. A node nested in no Mount yields
        // an empty list, not null.
        val segments =
            node.ancestors()
                .filter { it.type == "call" }
                .mapNotNull { CallSiteParser.callSite(file, it) }
                .filter { call -> isMountCall(file, imports, call) }
                .map { call -> file.routePath(call) }
                .toList()
        if (segments.any { it == null }) return null
        return segments.filterNotNull().reversed()
    }

    // "<file>:<name>" of the module-level assignment that holds the node, else ":root".
    private fun assignedLocation(file: DiscoveryContext, node: SyntaxNode): String {
        // The grandparent check keeps only assignments whose statement sits directly under the
        // module root, so a Route built inside a function or class body maps to :root. Example:
        // app = Starlette(routes=[...]) in main.py gives main.py:app.
        val assignment =
            node.ancestors().firstOrNull { it.type == "assignment" && it.parent?.parent === file.tree.root }
        val left = assignment?.field("left") ?: return ":root"
        return "${file.source.path}:${file.sourceText(left)}"
    }

    private fun findCalls(
        file: DiscoveryContext,
        imports: ImportTable,
        vararg targets: String,
    ): List<CallSite> {
        // Whether a callee such as Route counts is decided by the import table against the
        // starlette modules, not by the call name alone.
        return file.tree.root.descendants()
            .filter { it.type == "call" }
            .mapNotNull { node -> CallSiteParser.callSite(file, node) }
            .filter { call -> matchesAnyName(file, imports, call, *targets) }
            .toList()
    }

    private fun matchesAnyName(
        file: DiscoveryContext,
        imports: ImportTable,
        call: CallSite,
        vararg targets: String,
    ): Boolean {
        // A call with no function field never matches.
        val function = call.node.field("function") ?: return false
        val name = file.sourceText(function)
        return imports.matches(name, starletteModules, targets.toSet())
    }

    private fun isMountCall(
        file: DiscoveryContext,
        imports: ImportTable,
        call: CallSite,
    ): Boolean = matchesAnyName(file, imports, call, "Mount")

    /**
     * The receiver must be a key of the file's Starlette/Router assignments; values are ignored,
     * hence Map<String, *>.
     */
    private fun isAddRouteCall(
        assignments: Map<String, *>,
        call: CallSite,
    ): Boolean {
        return call.name in
            setOf("add_route", "add_websocket_route") &&
            call.receiver in
            assignments
    }

    private companion object {
        /**
         * Shared by accepts, the assignment search and every name match, so all three agree on
         * which module counts as Starlette.
         */
        val starletteModules = setOf("starlette")
    }
}
