/*
 * Finds Litestar HTTP and websocket handlers in Python sources and records them with their full
 * mounted paths. `scan` makes two passes over the accepted files. The first pass builds a mount
 * graph. `Litestar(...)` calls become roots with an empty prefix, and `Router(...)` calls become
 * inner nodes carrying their `path`. Edges link these to handlers named in `route_handlers` or
 * passed to `register()`. The second pass reads verb decorators imported from litestar, resolves
 * the handler and controller paths, and expands them through every mount path found for the
 * handler's key; any path or method that is not a literal becomes a diagnostic instead.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.python.PythonMounts
import com.altatix.apidoc.language.python.PythonPath
import apidoc.scan.CallSiteParser.joinPath
import apidoc.scan.ImportResolver.resolveImportedName
import apidoc.scan.PythonPathFactory.parse as parsePythonPath

class LitestarScanner : FrameworkScanner {
    override val framework = "litestar"

    override fun accepts(file: DiscoveryContext): Boolean {
        // `scan` also uses this check as its file filter, so only .py files that import from the
        // litestar root are read.
        return file.source.path.endsWith(".py") && ImportTable.importsFromAnyRoot(file, frameworkNames)
    }

    override fun scan(project: ProjectTree): ApiScan {
        val out = ScanCollector(
            framework,
            listOf("Guards, middleware, dependencies and response schemas are not resolved")
        )
        val files = project.files.filter(::accepts)
        // Each file's import table is collected once here; `isFrameworkCall` looks files up with
        // `getValue`, so it only works for files in this map.
        val matchers = files.associateWith { ImportTable.collectImports(it) }

        // Mount model: a handler's full path is its mount prefix plus its own path.
        val roots = LinkedHashMap<String, String>() // app key → mount prefix
        // Each edge joins a parent app or router key to a child handler or router key under the
        // parent's mount path.
        val mountEdges = ArrayList<PythonMounts.Edge>()

        // ---- Apps and routers (route_handlers lists and register() calls) ----
        files.forEach { file ->
            val routers = mutableMapOf<String, Pair<String, String?>>()
            // `routers` is rebuilt for each file, mapping a variable's source text to the call key
            // and mount path, so `register()` calls are matched only within the file that assigns
            // the variable.
            file.tree.root.descendants().filter { it.isCallNode() }
                .mapNotNull { CallSiteParser.callSite(file, it) }
                .forEach { site ->
                    val function = site.node.field("function")
                    val isApp = function.isFrameworkCall(file, matchers, setOf("Litestar"))
                    // Only calls imported as `Litestar` or `Router` go further; every other call
                    // is skipped.
                    if (!isApp && !function.isFrameworkCall(file, matchers, setOf("Router"))) return@forEach
                    val key = file.locationKey(site.node)
                    if (isApp) {
                        // Only apps become roots; a router is reached only through the edges that
                        // mount it.
                        roots[key] = ""
                    }
                    // An app adds no prefix, while a router's prefix is its first positional or
                    // `path` argument, resolved as a string literal.
                    val mountPath = if (isApp) "" else PythonAstScanner.resolveStringLiteral(
                        file, PythonAstScanner.findArgument(file, site, 0, "path")
                    )
                    // The app's or router's variable can also take register() calls.
                    site.node.parent
                        ?.takeIf { it.type == "assignment" }
                        ?.field("left")?.let(file::sourceText)?.let { routers[it] = key to mountPath }
                    // An app may take `route_handlers` as its first positional argument, but a
                    // router's first position is its path, so a router is read only by keyword.
                    val handlerList = if (isApp) {
                        PythonAstScanner.findArgument(file, site, 0, "route_handlers")
                    } else {
                        CallSiteParser.keywordArgument(file, site, "route_handlers")
                    }
                    handlerList?.takeIf { it.type == "list" || it.type == "tuple" }
                        ?.children().orEmpty()
                        .forEach { handler ->
                            handlerKey(project, file, handler)?.let { child ->
                                mountEdges += PythonMounts.Edge(key, child, mountPath)
                            }
                        }
                }
            // Instance form: <name>.register(<handler>) where <name> is an app or router variable.
            file.tree.root.descendants()
                .filter { it.isInvocation() }
                .mapNotNull { CallSiteParser.callSite(file, it) }
                .filter { it.isRouterRegistration(routers) }
                .forEach { site ->
                    site.arguments.firstOrNull()?.let { handlerKey(project, file, it) }?.let { child ->
                        mountEdges += routers.getValue(site.receiver!!).let { (parent, path) -> PythonMounts.Edge(parent, child, path) }
                    }
                }
        }
        // The graph is built only after every file is read, so edges that cross files can reach
        // their roots.
        val mounts = PythonMounts(roots, mountEdges)

        // ---- Handlers ----
        files.forEach { current ->
            current.tree.root.descendants()
                .filter { it.isDecoratedDefinition() }
                .forEach decorated@{ decoratedNode ->
                    val def = decoratedNode.field("definition") ?: return@decorated
                    // Each decorator is handled on its own, so a definition with two verb
                    // decorators yields entries for both.
                    val decorators = decoratedNode.children().filter { it.type == "decorator" }
                    decorators.forEach decorator@{ decorator ->
                        val expression = decorator.namedChildren().firstOrNull() ?: return@decorator
                        val callSite = expression.takeIf { it.type == "call" }
                            ?.let { CallSiteParser.callSite(current, it) }
                        // A bare decorator such as `@get` has no call; the expression itself is
                        // matched, `callSite` stays null, and the path defaults to "/".
                        val function = callSite?.node?.field("function") ?: expression
                        val verb = httpVerbs.firstOrNull { function.isFrameworkCall(current, matchers, setOf(it)) }
                        if (verb == null) return@decorator
                        val pathArgument = callSite?.let {
                            PythonAstScanner.findArgument(current, it, 0, "path")
                        }
                        // The path argument may be a single string or a list of strings, and the
                        // result is null when it is not literal.
                        val leafPath = if (pathArgument == null) listOf("/") else PythonAstScanner.resolveStringList(current, pathArgument)
                        // A method's decorated node sits in the class body block, so its
                        // grandparent is the class that acts as the controller.
                        val classOwner = decoratedNode.parent?.parent?.takeIf { it.type == "class_definition" }
                        val ownerPathValue = classOwner?.let {
                            PythonAstScanner.findAssignedValue(current, it, "path")
                        }
                        // A controller with no `path` attribute gets "/", one with `path =
                        // "/users"` gets "/users", and a non-literal value gives null, which the
                        // next check turns into a diagnostic.
                        val ownerPath = when {
                            classOwner == null -> null
                            ownerPathValue == null -> "/"
                            else -> PythonAstScanner.resolveStringLiteral(current, ownerPathValue)
                        }
                        if (leafPath == null || classOwner != null && ownerPath == null) {
                            out.addDiagnostic(current, decorator, "UNRESOLVED_ROUTE", "Litestar handler or controller path is not a literal; omitted.")
                            return@decorator
                        }
                        // The key uses the class name for controller methods, so it matches the
                        // `file:name` key that `handlerKey` produces when the class is listed or
                        // registered.
                        val leafKey = "${current.source.path}:${current.sourceText((classOwner ?: def).field("name")!!)}"
                        // A handler that no app or router reaches is still emitted, once, under an
                        // empty prefix.
                        val candidates = if (leafKey !in mounts) listOf("") else mounts.mountPaths(leafKey)
                        // This note is passed only to HTTP endpoints, not to websockets.
                        val unmounted = if (leafKey !in mounts) listOf(
                            "Handler ${current.sourceText(def.field("name")!!)} is not listed by " +
                                "an app or router in this folder; its path is relative to " +
                                "where it is registered"
                        ) else emptyList()
                        leafPath.forEach { suffix ->
                            val path = joinPath(listOfNotNull(ownerPath, suffix))
                            when (verb) {
                                "websocket", "websocket_listener" ->
                                    out.addSockets(current, decorator, candidates, path, this@LitestarScanner::normalizePath, current to def)
                                "route" -> {
                                    // A `route` decorator names its methods through `http_method`;
                                    // without that keyword `methods` is null and a diagnostic is
                                    // emitted.
                                    val methods = callSite?.let {
                                        CallSiteParser.keywordArgument(current, it, "http_method")
                                    }?.let { httpMethods(current, it) }
                                    if (methods == null || methods.isEmpty()) {
                                        out.addDiagnostic(current, decorator, "UNRESOLVED_METHOD", "Litestar route's http_method is not literal; omitted.")
                                    } else {
                                        out.addEndpoints(current, decorator, methods, candidates, path, this@LitestarScanner::normalizePath, current to def, unmounted)
                                    }
                                }
                                else -> out.addEndpoints(current, decorator, listOf(verb), candidates, path, this@LitestarScanner::normalizePath, current to def, unmounted)
                            }
                        }
                    }
                }
        }
        return out.toScan()
    }

    /**
     * A name is resolved through imports to the file and name that define it; an inline call such
     * as `Router(...)` inside a list is keyed by its start byte, the same form `locationKey` gives
     * a call that is not assigned.
     */
    private fun handlerKey(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): String? = when (node.type) {
        "identifier", "attribute" -> resolveImportedName(project, file, file.sourceText(node))?.let { (owner, name) -> "${owner.source.path}:$name" }
        "call" -> "${file.source.path}@${node.startByte}"
        else -> null
    }

    private fun httpMethods(file: DiscoveryContext, value: SyntaxNode): List<String>? {
        // Comment nodes inside a list or tuple are dropped before the elements are resolved.
        val expressions = if (value.type == "list" || value.type == "tuple") value.namedChildren().filter { !it.isExtra } else listOf(value)
        // One element that cannot be resolved makes the whole result null. String literals and
        // attributes such as `HttpMethod.GET` both give "GET", and each result must be a known
        // HTTP method.
        return expressions.map { expression ->
            val method = PythonAstScanner.resolveStringLiteral(file, expression)
                ?: expression.takeIf { it.type == "attribute" }?.field("attribute")?.let(file::sourceText)
                ?: return null
            method.uppercase().takeIf { it.lowercase() in PythonAstScanner.httpMethods } ?: return null
        }
    }

    /**
     * Trailing slashes are trimmed, so "/users/" becomes "/users", while "/" trims to empty and is
     * restored to "/".
     */
    private fun normalizePath(path: String): PythonPath? =
        parsePythonPath(path.trimEnd('/').ifEmpty { "/" }, false)

    // A top-level assignment target names the call; otherwise its position does.
    private fun DiscoveryContext.locationKey(node: SyntaxNode): String {
        // Only `x = Litestar(...)` at module level qualifies: the assignment's parent is the
        // expression statement directly under the root, and the call must be its right side.
        val assignment = node.parent
            ?.takeIf { it.type == "assignment" && it.parent?.parent === tree.root && it.field("right") === node }
        val target = assignment?.field("left")
        return target?.let { "${source.path}:${sourceText(it)}" }
            ?: "${source.path}@${node.startByte}"
    }

    private fun SyntaxNode.isCallNode(): Boolean = type == "call"

    private fun SyntaxNode.isInvocation(): Boolean = type == "call"

    /**
     * `receiver` is the receiver's source text, so `app.register(h)` matches only when `app` is
     * exactly a variable recorded in `routers`.
     */
    private fun CallSite.isRouterRegistration(routers: Map<String, *>): Boolean =
        name == "register" && receiver in routers

    private fun SyntaxNode.isDecoratedDefinition(): Boolean = type == "decorated_definition"

    /**
     * A null node never matches; otherwise the node's source text is checked against the file's
     * imports from litestar under the given names.
     */
    private fun SyntaxNode?.isFrameworkCall(file: DiscoveryContext, matchers: Map<DiscoveryContext, ImportTable>, importedName: Set<String>): Boolean =
        this?.let(file::sourceText)?.let { matchers.getValue(file).matches(it, frameworkNames, importedName) } == true

    companion object {
        private val frameworkNames = setOf("litestar")
        private val httpVerbs = listOf("get", "post", "put", "patch", "delete", "head", "route", "websocket", "websocket_listener")
    }
}
