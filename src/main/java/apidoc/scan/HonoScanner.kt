package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

// Hono scanner. Accepts TypeScript files importing from a Hono module. Routers are identifiers
// declared as `new <Hono class>()` or derived from a known router via `.basePath("/p")`; their
// `.get/.post/.../.all`, `.on`, `.route` and `.basePath` calls are recorded in the router graph.
public class HonoScanner : FrameworkScanner {
    override val framework: String = "hono"

    override fun accepts(file: DiscoveryContext): Boolean =
        file.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions &&
            hasImportedNames(file) { module -> isHonoModule(module) }

    override fun scan(project: ProjectTree): ApiScan {
        // One graph holds every accepted file, and routes are generated only after all files are
        // walked.
        val graph = RouterGraph(framework)
        for (file in project.files.filter { accepts(it) }) {
            collectRoutes(file, graph.scope(file))
        }
        return graph.scan()
    }

    private fun collectRoutes(file: DiscoveryContext, scope: RouterGraph.Scope) {
        // Local names of classes imported from a Hono module whose imported name ends with `Hono`.
        val honoNames = collectImportedNames(file) { module ->
            isHonoModule(module)
        }.filterValues { it.endsWith("Hono") }.keys

        // Must be qualified. An unqualified call resolves to this member function with the same
        // parameters and would recurse.
        apidoc.scan.collectRoutes(file, scope)

        // Every identifier bound to an initializer chain in this file.
        val bindings = findVariableInitializers(file)

        // Bindings initialized with `new <Hono class>(...)`.
        val honoBindings = bindings.filter { (_, chain) ->
            chain.node.type == "new_expression" &&
                chain.node.field("constructor")
                    ?.let(file::sourceText) in honoNames
        }

        // Each `new Hono()` binding gets the joined `.basePath(...)` calls of its chain as base path.
        for ((name, chain) in honoBindings) {
            // Non-literal `basePath` arguments are dropped. With no literal one, the base path is
            // the empty string.
            val basePaths = chain.callSites
                .filter { it.name == "basePath" }
                .mapNotNull { file.stringValue(it.arguments.firstOrNull()) }
            scope.setBasePath(name, basePaths.joinToString("/"))
        }

        for ((name, chain) in bindings) {
            val initNode = chain.node
            // These chains skip their `basePath` calls because those were already folded into the
            // base path above.
            if (name to chain in honoBindings) {
                // Base paths were recorded above; walk the remaining calls.
                walkCalls(file, name, chain.callSites.filter { it.name != "basePath" }, scope)
                continue
            }
            // Chain off an already-known router (e.g. `const sub = app.basePath("/x")`).
            if (initNode.type == "identifier" && scope.isRouter(file.sourceText(initNode))) {
                val firstCall = chain.callSites.firstOrNull()
                if (firstCall != null && firstCall.name == "basePath") {
                    // `name` gets the base path and is mounted under the router it derives from.
                    val basePath = file.stringValue(chain.callSites.first().arguments.firstOrNull()) ?: ""
                    scope.setBasePath(name, basePath)
                    // Mounted with an empty prefix, since the prefix lives in the base path of
                    // `name`.
                    scope.mount(file.sourceText(initNode), "", name)
                    walkCalls(file, name, chain.callSites.drop(1), scope)
                    continue
                }
            }
            // Any other chain off a known router adds its calls to that router itself, not to
            // `name`.
            if (initNode.type == "identifier" && scope.isRouter(file.sourceText(initNode))) {
                walkCalls(file, file.sourceText(initNode), chain.callSites, scope)
            }
        }

        // Expression-rooted chains (no bind) on known routers.
        for (chain in findCallChains(file)) {
            val rootNode = chain.node
            if (rootNode.type == "identifier") {
                val rootName = file.sourceText(rootNode) ?: continue
                if (scope.isRouter(rootName)) {
                    walkCalls(file, rootName, chain.callSites, scope)
                }
            }
        }
    }

    private fun walkCalls(
        file: DiscoveryContext,
        start: String,
        sites: List<CallSite>,
        scope: RouterGraph.Scope,
    ) {
        var currentName = start
        // Path of the previous route call, reused by a handler-only call such as `.post(handler)`.
        var lastPath: String? = null
        for (call in sites) {
            val firstArg = call.arguments.firstOrNull()
            when (call.name) {
                in routeMethods -> {
                    // A literal path, else the previous path when the first argument is a handler.
                    // `all` registers the route with no specific method.
                    val path = file.stringValue(firstArg)
                    val routePath = when {
                        path != null -> path
                        // With no literal path, a handler first argument reuses the previous
                        // route's path. For example, `.get("/a", h).post(h2)` puts POST on "/a".
                        firstArg?.type in functionNodeKinds -> lastPath
                        call.arguments.size == 1 && firstArg?.type == "identifier" -> lastPath
                        else -> null
                    }
                    // Set even when null, so an unresolved path also clears the path for later
                    // handler-only calls.
                    lastPath = routePath
                    // `all` gives an empty method list. Other names become their upper-case verb,
                    // as in `get` to `GET`.
                    val verb = if (call.name == "all") emptyList() else listOf(call.name.uppercase())
                    scope.addRoute(currentName, verb, routePath, call.node)
                }
                "on" -> {
                    // `.on(METHOD, PATH, handler)` — the method(s) are the FIRST arg, the path(s)
                    // the SECOND.
                    val methods = stringValues(file, firstArg)
                    val paths = stringValues(file, call.arguments.getOrNull(1))
                    if (methods.isEmpty() || paths.isEmpty()) {
                        // Non-literal methods or paths fall back to one GET route with no path.
                        // `lastPath` is left unchanged.
                        scope.addRoute(currentName, listOf("GET"), null, call.node)
                    } else {
                        for (p in paths) {
                            // One route per path, each with all methods. `.on(["GET","POST"],
                            // ["/a","/b"], h)` gives two routes, each GET and POST.
                            scope.addRoute(currentName, methods.map { it.uppercase() }, p, call.node)
                        }
                        lastPath = paths.last()
                    }
                }
                "route" -> {
                    // `.route(PATH, subApp)` mounts another router under a prefix.
                    val subArg = call.arguments.getOrNull(1)
                    val subName = subArg?.takeIf { it.type == "identifier" }?.let(file::sourceText)
                    val prefix = file.stringValue(firstArg)
                    // Mounts only with a literal prefix and an identifier sub-router; otherwise
                    // the call is ignored.
                    if (subName != null && prefix != null) {
                        scope.mount(currentName, prefix, subName)
                    }
                }
                "basePath" -> {
                    // A base path starts a synthetic router mounted under the current one; the
                    // following calls register on it.
                    val synth = "$currentName#${call.node.startByte}"
                    // The start byte makes each `basePath` call in the file a distinct router,
                    // such as `app#120`.
                    scope.setBasePath(synth, file.stringValue(firstArg) ?: "")
                    scope.mount(currentName, "", synth)
                    currentName = synth
                }
            }
        }
    }

    private fun stringValues(file: DiscoveryContext, node: SyntaxNode?): List<String> =
        when {
            // Elements of the array that are not string literals are dropped.
            node != null && node.type == "array" ->
                node.children().mapNotNull { file.stringValue(it) }
            else -> listOfNotNull(file.stringValue(node))
        }

    private fun isHonoModule(module: String): Boolean =
        module == "hono" || module.startsWith("hono/") || module.startsWith("@hono/")

    private companion object {
        // Call names are lower-case here and are upper-cased only when a route is added.
        private val routeMethods = HttpMethods.methodNames + "all"
        private val functionNodeKinds = setOf(
            "arrow_function", "function_expression", "function", "call_expression",
        )
    }
}
