/*
 * Finds Flask endpoints in Python files that import from flask and collects them into an ApiScan.
 * scan makes three passes over the accepted files. The first records every variable assigned from
 * a Flask(...) or Blueprint(...) call, keyed as "file path:name", along with each blueprint's own
 * url_prefix. The second turns register_blueprint calls into mount edges, and apps that are never
 * registered as a child become the roots. The third reads route decorators and add_url_rule calls,
 * resolves each receiver to mount paths, and adds endpoints or diagnostics to one shared
 * ScanCollector.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import apidoc.scan.ImportResolver.resolveImportedName

class FlaskScanner : FrameworkScanner {
    override val framework = "flask"

    override fun accepts(file: DiscoveryContext): Boolean {
        // A file is accepted only if it is a .py file and imports from one of frameworkNames.
        if (!file.source.path.endsWith(".py")) return false
        return ImportTable.importsFromAnyRoot(file, frameworkNames)
    }

    override fun scan(tree: ProjectTree): ApiScan {
        val scan = ScanCollector(framework, listOf("Automatic HEAD and OPTIONS are not expanded"))
        val sources = tree.files.filter(::accepts)
        // Keys have the form "file path:variable"; the LinkedHashSet keeps them in discovery
        // order.
        val localApps = LinkedHashSet<String>()
        // The value is the blueprint's own prefix: "" when url_prefix is absent or None, otherwise
        // whatever resolveStringLiteral yields, which may be null.
        val localBlueprints = linkedMapOf<String, String?>()

        sources.forEach { source ->
            val imports = ImportTable.collectImports(source)
            PythonAstScanner.findCallAssignments(source, imports, frameworkNames, setOf("Flask")).keys
                .forEach { name -> localApps.add("${source.source.path}:$name") }
            PythonAstScanner.findCallAssignments(source, imports, frameworkNames, setOf("Blueprint")).forEach { (name, call) ->
                val prefix = findArgument(source, call, "url_prefix")
                localBlueprints["${source.source.path}:$name"] =
                    if (prefix != null && prefix.type != "none") PythonAstScanner.resolveStringLiteral(source, prefix) else ""
            }
        }
        // Every register_blueprint call in every accepted file becomes a mount edge; calls whose
        // parent or child cannot be resolved leave a diagnostic and are dropped.
        val registrations = sources.flatMap { source ->
            source.tree.root.descendants().filter(::isCall).mapNotNull { CallSiteParser.callSite(source, it) }
                .filter(::isRegisterBlueprint)
                .mapNotNull { call -> call.toMountEdge(source, scan, localBlueprints, tree, localApps) }
        }
        // Apps that are never registered under another app or blueprint are the mount roots.
        val mounts = PythonMounts(
            localApps.filter { root -> registrations.none { it.child == root } }
                .associateWith { "" },
            registrations,
        )

        // This pass runs only after mounts is built, because receivers are resolved against it.
        sources.forEach { source ->
            source.tree.root.descendants().filter(::isDecoratedDefinition).forEach { definitionNode ->
                val definition = definitionNode.field("definition") ?: return@forEach
                // Each decorator is handled on its own, so a function stacked with two route
                // decorators yields endpoints for both.
                definitionNode.children().filter { it.type == "decorator" }.forEach decorator@{ decorator ->
                    val call = decorator.namedChildren().firstOrNull()?.takeIf { it.type == "call" } ?: return@decorator
                    val parsed = CallSiteParser.callSite(source, call) ?: return@decorator
                    // Both @x.route and shortcut decorators are accepted; a shortcut's name is
                    // uppercased into its only method, for example get becomes GET.
                    if (parsed.name != "route" && parsed.name !in PythonAstScanner.httpMethods) return@decorator
                    val receiver = parsed.receiver ?: return@decorator
                    // If the receiver does not resolve to a known app or blueprint, the decorator
                    // is skipped without a diagnostic.
                    val blueprintMounts = resolveBlueprintMounts(source, mounts, localBlueprints, tree, localApps, receiver) ?: return@decorator

                    // The rule is read from the first positional argument or the rule keyword.
                    val path = PythonAstScanner.resolveStringLiteral(source, PythonAstScanner.findArgument(source, parsed, 0, "rule"))
                    val methods = if (parsed.name == "route") source.readMethods(parsed) else listOf(parsed.name.uppercase())
                    if (path == null || methods == null) {
                        scan.addDiagnostic(source, decorator, "UNRESOLVED_ROUTE", "Flask rule or methods are not literal; omitted.")
                        return@decorator
                    }
                    // blueprintMounts.first holds the prefixes the path is mounted under, and
                    // second holds the notes attached to the endpoints.
                    scan.addEndpoints(source, definitionNode, methods, blueprintMounts.first, path, PythonPathFactory::parse, source to definition, blueprintMounts.second)
                }
            }

            source.tree.root.descendants().filter(::isCallNode).mapNotNull { CallSiteParser.callSite(source, it) }.filter(::isAddUrlRule)
                .forEach {
                    val receiver = it.receiver ?: return@forEach
                    val blueprintMounts = resolveBlueprintMounts(source, mounts, localBlueprints, tree, localApps, receiver) ?: return@forEach
                    val path = PythonAstScanner.resolveStringLiteral(source, PythonAstScanner.findArgument(source, it, 0, "rule"))
                    val viewNode = PythonAstScanner.findArgument(source, it, 2, "view_func")
                    // Receiver of a `View.as_view(...)` call, i.e. the class-based view's name.
                    val viewClass = viewNode?.takeIf { node -> node.type == "call" }?.let { node -> CallSiteParser.callSite(source, node) }
                        ?.takeIf { view -> view.name == "as_view" }?.receiver
                    // A class-based view name takes precedence; otherwise view_func counts only if
                    // it is a plain or dotted name, and its source text is used.
                    val viewName = viewClass ?: viewNode
                        ?.takeIf { v -> v.type == "identifier" || v.type == "attribute" }?.let { v -> source.sourceText(v) }
                    val resolved = viewName?.let { name -> PythonAstScanner.resolveDefinition(tree, source, name) }
                    // Methods are chosen in this order: an explicit methods keyword, where a
                    // non-literal list becomes empty and leads to a diagnostic; then the methods
                    // of a class view declared in the project; then GET for a function view. A
                    // class view whose methods cannot be found gives null.
                    val methods = CallSiteParser.keywordArgument(source, it, "methods")?.let { _ -> source.readMethods(it) ?: emptyList() }
                        ?: resolved?.takeIf { declaration -> viewClass != null && declaration.second.type == "class_definition" }
                            ?.let { declaration -> readViewMethods(declaration.first, declaration.second) }
                        ?: if (viewClass == null) listOf("GET") else null
                    // An empty method list is reported the same way as an unresolved one.
                    if (path == null || methods.isNullOrEmpty()) {
                        scan.addDiagnostic(source, it.node, "UNRESOLVED_ROUTE", "Flask rule, methods or view class are not literal or not declared in this folder; omitted.")
                        return@forEach
                    }
                    scan.addEndpoints(source, it.node, methods, blueprintMounts.first, path, PythonPathFactory::parse, resolved, blueprintMounts.second)
                }
        }
        return scan.toScan()
    }

    /**
     * Without a methods keyword the result is ["GET"]. A literal list is uppercased, for example
     * ["get","post"] gives ["GET","POST"]. The result is null if the list is not literal or any
     * entry is not in httpMethods.
     */
    private fun DiscoveryContext.readMethods(call: CallSite): List<String>? {
        findArgument(this, call, "methods")?.let { node ->
            return PythonAstScanner.resolveStringList(this, node)?.map(String::uppercase)
                ?.takeIf { methods -> methods.all { method -> method.lowercase() in PythonAstScanner.httpMethods } }
        }
            ?: return listOf("GET")
    }

    /**
     * A methods class attribute wins. If it is assigned but not a literal list, null is returned
     * without looking at routes. Otherwise the method names come from the first elements of
     * findRoutes, and an empty result is null.
     */
    private fun readViewMethods(file: DiscoveryContext, definition: SyntaxNode): List<String>? {
        val assignment = PythonAstScanner.findAssignedValue(file, definition, "methods")
        assignment?.let {
            val methods = PythonAstScanner.resolveStringList(file, it) ?: return null
            return methods.map(String::uppercase)
        }

        val methods = PythonAstScanner.findRoutes(file, definition).map { it.first }
        return methods.takeIf { it.isNotEmpty() }
    }

    private fun findArgument(
        file: DiscoveryContext,
        call: CallSite,
        name: String,
    ): SyntaxNode? = CallSiteParser.keywordArgument(file, call, name)

    /**
     * Follows imports to the file that defines name and returns its "path:name" key, but only when
     * that key is a known app or blueprint.
     */
    private fun DiscoveryContext.resolveBlueprintPath(tree: ProjectTree, localApps: Set<String>, localBlueprints: Map<String, String?>, name: String): String? {
        val resolved = resolveImportedName(tree, this, name) ?: return null
        val target = "${resolved.first.source.path}:${resolved.second}"
        return target.takeIf { it in localApps || it in localBlueprints }
    }

    private fun isCall(node: SyntaxNode): Boolean = node.type == "call"
    private fun isDecoratedDefinition(node: SyntaxNode): Boolean = node.type == "decorated_definition"
    private fun isCallNode(node: SyntaxNode): Boolean = node.type == "call"
    private fun isRegisterBlueprint(call: CallSite): Boolean = call.name == "register_blueprint"
    private fun isAddUrlRule(call: CallSite): Boolean = call.name == "add_url_rule"

    /**
     * Gives the mount paths and notes for a receiver. A key known to mounts uses mountPaths. An
     * unregistered blueprint falls back to its own prefix and gets a note. An unresolved prefix,
     * or a key with no entry in localBlueprints, gives two empty lists.
     */
    private fun resolveBlueprintMounts(
        file: DiscoveryContext,
        mounts: PythonMounts,
        localBlueprints: Map<String, String?>,
        projectTree: ProjectTree,
        localApps: Set<String>,
        name: String,
    ): Pair<List<String>, List<String>>? {
        val key = file.resolveBlueprintPath(projectTree, localApps, localBlueprints, name) ?: return null
        if (key in mounts) return mounts.mountPaths(key) to emptyList()

        return localBlueprints[key]
            ?.let { listOf(it) to listOf("Blueprint $name is not registered on an app in this folder; its path is relative to where it is registered") }
            ?: (emptyList<String>() to emptyList())
    }

    /**
     * Builds the edge from the receiver, as parent, to the registered blueprint, as child.
     */
    private fun CallSite.toMountEdge(
        file: DiscoveryContext,
        scan: ScanCollector,
        localBlueprints: Map<String, String?>,
        tree: ProjectTree,
        localApps: Set<String>,
    ): PythonMounts.Edge? {
        val parent = receiver?.let { file.resolveBlueprintPath(tree, localApps, localBlueprints, it) }
        // The child is taken from the first positional argument or the blueprint keyword, resolved
        // by its source text.
        val child = PythonAstScanner.findArgument(file, this, 0, "blueprint")?.let {
            file.resolveBlueprintPath(tree, localApps, localBlueprints, file.sourceText(it))
        }
        if (parent == null || child == null) {
            scan.addDiagnostic(file, node, "IMPORTED_BLUEPRINT", "Flask blueprint or the app it is registered on is not declared in this folder; its endpoints may be missing.")
            return null
        }
        // A url_prefix given at registration overrides the blueprint's own prefix; without one the
        // prefix comes from the first pass, which is null when the child is not in
        // localBlueprints.
        val prefixNode = CallSiteParser.keywordArgument(file, this, "url_prefix")
        return PythonMounts.Edge(
            parent,
            child,
            if (prefixNode == null) localBlueprints[child] else PythonAstScanner.resolveStringLiteral(file, prefixNode),
        )
    }

    /**
     * frameworkNames holds the import roots that mark a file as Flask code and qualify the Flask
     * and Blueprint constructors.
     */
    private companion object {
        val frameworkNames = setOf("flask")
    }
}
