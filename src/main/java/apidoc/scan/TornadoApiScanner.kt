package apidoc.scan

import com.altatix.apidoc.ApiScan
import apidoc.scan.ImportResolver.resolveImportedName
import com.altatix.apidoc.language.python.PythonPath

/**
 * Discovers Tornado HTTP routes. Handler lists are read from
 * `Application(...)` calls, from `super().__init__(...)` inside
 * `Application` subclasses and from `<app>.add_handlers(host, [...])`:
 *
 * ```
 * from tornado.web import Application
 *
 * app = Application([
 *     url(r"/users/([0-9]+)", UserHandler),
 * ])
 * ```
 *
 * The handler list is either passed inline or held in a variable first and
 * passed on. So each entry point contributes its handler-list argument
 * (resolved back to the list it names, if it is a variable), and each list
 * is read only once.
 *
 * Each handler entry is a tuple `(PATTERN, HandlerClass, ...)` or a
 * `url(PATTERN, HandlerClass)` / `URLSpec(PATTERN, HandlerClass)` call,
 * where `HandlerClass` is resolved as a class. A `WebSocketHandler`
 * subclass is emitted as a socket; any other handler gives one endpoint
 * per HTTP method it declares itself. Methods declared by a parent class
 * are not followed.
 */
public class TornadoApiScanner : FrameworkScanner {
    override val framework: String = "tornado"

    override fun accepts(context: DiscoveryContext): Boolean =
        context.source.path.endsWith(".py") &&
            ImportTable.importsFromAnyRoot(context, FRAMEWORK_NAMES)

    override fun scan(tree: ProjectTree): ApiScan {
        val collector = ScanCollector(
            framework,
            listOf("Handler inheritance, decorators and response schemas are not resolved")
        )
        // Handler lists already read. One variable can be passed by several entry points, so a
        // list reached twice must not emit its routes twice.
        val lists = HashSet<SyntaxNode>()
        for (context in tree.files.filter(::accepts)) {
            val imports = ImportTable.collectImports(context)
            val applications = context.tree.root.descendants()
                .filter { isTornadoApplicationClass(context, imports, it) }
                .toSet()
            val assignedApplications = PythonAstScanner.findCallAssignments(
                context, imports,
                FRAMEWORK_NAMES, setOf("Application")
            ).keys
            for (site in context.tree.root.descendants().filter(::isCall).mapNotNull { CallSiteParser.callSite(context, it) }) {
                val function = site.node.field("function") ?: continue
                val text = context.sourceText(function)
                val handlers: SyntaxNode = when {
                    imports.matches(text, FRAMEWORK_NAMES, setOf("Application")) ->
                        PythonAstScanner.findArgument(context, site, 0, "handlers")
                    // A super().__init__ call counts only inside a class that directly subclasses
                    // the tornado Application; such a call in any other class is skipped.
                    site.receiver == "super()" && site.name == "__init__" &&
                        site.node.ancestors().any { it in applications } ->
                        PythonAstScanner.findArgument(context, site, 0, "handlers")
                    // add_handlers takes the host pattern first, so the handler list is the second
                    // positional argument. The receiver must be a name assigned from
                    // Application(...).
                    site.receiver in assignedApplications && site.name == "add_handlers" ->
                        site.arguments.getOrNull(1)
                    else -> continue
                } ?: continue
                val (patternContext, entries) = resolveHandlerList(tree, context, handlers) ?: continue
                // A list already read through another entry point is skipped here.
                if (!lists.add(entries)) continue
                for (entry in entries.children().filter { it.type == "tuple" || it.type == "call" }) {
                    collectHandler(collector, tree, patternContext, entry)
                }
            }
        }
        return collector.toScan()
    }

    private fun collectHandler(
        collector: ScanCollector,
        tree: ProjectTree,
        patternContext: DiscoveryContext,
        entry: SyntaxNode
    ) {
        val arguments = if (entry.type == "tuple") {
            entry.children().filter { it.isNamed }
        } else {
            val site = CallSiteParser.callSite(patternContext, entry) ?: return
            // Any other call in the list, such as a helper returning a spec, is skipped without a
            // diagnostic.
            if (site.name !in setOf("url", "URLSpec")) return
            site.arguments.filter { it.type != "keyword_argument" }
        }
        val path = PythonAstScanner.resolveStringLiteral(patternContext, arguments.getOrNull(0))
        val handlerClass = arguments.getOrNull(1)
            ?.let { PythonAstScanner.resolveClassDefinition(tree, patternContext, it) }
        if (path == null || handlerClass == null) {
            collector.addDiagnostic(
                context = patternContext, site = entry,
                code = "UNRESOLVED_HANDLER",
                message = "Tornado pattern is not a literal, or its handler class is not declared in this folder; omitted."
            )
            return
        }
        val (handlerContext, handler) = handlerClass
        // Only the last dotted segment of each direct superclass is compared, so both
        // websocket.WebSocketHandler and WebSocketHandler match. A grandparent class is not
        // checked.
        val isWebSocket = PythonAstScanner.listSuperclassNames(handlerContext, handler)
            .any { it.substringAfterLast('.') == "WebSocketHandler" }
        val methods = PythonAstScanner.findRoutes(handlerContext, handler)
        // A WebSocket uses open() instead of a verb
        val handlerMethod = PythonAstScanner.listMethods(handlerContext, handler)
            .firstOrNull { it.first == "open" }?.second
            ?.takeIf { isWebSocket }
            ?: methods.firstOrNull()?.second
        // With no method found, the path is built with no parameter names.
        val parameters = handlerMethod?.let { PythonAstScanner.listParameterNames(handlerContext, it) }.orEmpty()
        fun path(pattern: String): PythonPath? = toPythonPath(parameters, pattern)
        // Sockets are emitted before the method check because a WebSocket handler need not declare
        // any HTTP verb.
        if (isWebSocket) {
            collector.addSockets(
                context = patternContext,
                site = entry,
                mountPrefixes = listOf(""),
                routePath = path,
                resolvePath = ::path,
                parent = handlerClass
            )
            return
        }
        if (methods.isEmpty()) {
            collector.addDiagnostic(
                context = patternContext, site = entry,
                code = "UNRESOLVED_METHOD",
                message = "Tornado handler answers no HTTP method it declares itself (an inherited one is not read); omitted."
            )
            return
        }
        collector.addEndpoints(
            context = patternContext,
            site = entry,
            methods = methods.map { it.first },
            mountPrefixes = listOf(""),
            routePath = path,
            resolvePath = ::path,
            parent = handlerClass
        )
    }

    /**
     * Reads the value of a handler-list argument. A list or tuple written
     * inline is taken as it is. A name is followed back to its assignment
     * in the enclosing function or, failing that, to a module-level
     * assignment in the file the name resolves to. Only a list or tuple
     * value counts; anything else is not a handler list.
     */
    private fun resolveHandlerList(
        tree: ProjectTree,
        context: DiscoveryContext,
        expression: SyntaxNode
    ): Pair<DiscoveryContext, SyntaxNode>? {
        when (expression.type) {
            "list", "tuple" -> return context to expression
            "identifier", "attribute" -> {
                val name = context.sourceText(expression)
                // This is the first matching assignment in the nearest enclosing function, in tree
                // order, not the last one before the use. At module level no function matches, so
                // the import lookup below is used.
                val assignment = expression.ancestors().firstOrNull { it.type == "function_definition" }
                    ?.descendants()
                    ?.firstOrNull { child -> child.type == "assignment" && child.field("left")?.let(context::sourceText) == name }
                val value = assignment?.field("right")
                if (value != null) {
                    // A local assignment to something other than a list or tuple ends the search.
                    // The module-level lookup is not tried.
                    if (value.type == "list" || value.type == "tuple") return context to value
                    return null
                }
                // Otherwise look for a module-level assignment in the file the name resolves to.
                val resolved = resolveImportedName(tree, context, name) ?: return null
                // Only top-level statements are searched, and the first assignment to the name
                // wins.
                val target = resolved.first.tree.root.children().map(PythonAstScanner::unwrapStatement)
                    .firstOrNull { child -> child.type == "assignment" && child.field("left")?.let(resolved.first::sourceText) == resolved.second }
                    ?.field("right") ?: return null
                if (target.type == "list" || target.type == "tuple") return resolved.first to target
                return null
            }
        }
        return null
    }

    private fun isCall(node: SyntaxNode): Boolean = node.type == "call"

    /**
     * Whether the node is a class with a superclass that is a tornado
     * `Application`.
     */
    private fun isTornadoApplicationClass(
        context: DiscoveryContext,
        imports: ImportTable,
        node: SyntaxNode
    ): Boolean =
        node.type == "class_definition" &&
            PythonAstScanner.listSuperclassNames(context, node).any { imports.matches(it, FRAMEWORK_NAMES, setOf("Application")) }

    /**
     * Builds a route's path from its pattern and the parameters of the
     * handler method.
     */
    private fun toPythonPath(parameters: List<String>, pattern: String): PythonPath? =
        PythonPathFactory.create(pattern, parameters)

    private companion object {
        private val FRAMEWORK_NAMES = setOf("tornado")
    }
}
