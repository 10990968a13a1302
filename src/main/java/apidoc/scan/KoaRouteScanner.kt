/*
 * Builds an ApiScan for Koa routers by passing each accepted file into one shared RouterGraph and
 * returning its combined result. For each file, addRoutes first registers router variables with
 * any prefix given to the constructor. It then replays the call chains on those variables through
 * addCalls, which turns HTTP verbs into routes, `prefix` calls into base paths and `use` calls
 * into mount edges. Order matters, because a variable must be registered through addPath before
 * isRouter lets its calls through.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

/**
 * Scans Koa / @koa/router sources. Routers come from variable-bound constructions
 * (`const r = new Router({ prefix })`, optionally followed by a call chain) or from
 * call chains on a known router variable; `.use(childRouter.routes())` mounts are
 * recorded as mount edges between router scopes.
 */
class KoaRouteScanner : FrameworkScanner {
    override val framework = "koa"

    /**
     * A file needs a TypeScript-family extension and at least one name imported from a Koa router
     * package; scan reuses this check as its file filter.
     */
    override fun accepts(file: DiscoveryContext): Boolean =
        file.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions &&
            hasImportedNames(file, ::isKoaRouter)

    override fun scan(project: ProjectTree): ApiScan {
        val graph = RouterGraph(framework)
        project.files
            .filter { accepts(it) }
            .forEach { file -> addRoutes(file, graph.scope(file)) }
        return graph.scan()
    }

    private fun addRoutes(file: DiscoveryContext, scope: RouterGraph.Scope) {
        val routerNames = collectImportedNames(file, ::isKoaRouter).keys
        collectRoutes(file, scope)
        val inits = findVariableInitializers(file)
        inits.forEach { (variable, chain) ->
            val node = chain.node
            val constructor = when (node.type) {
                "new_expression" -> node.field("constructor")
                "call_expression" -> node.field("function")
                else -> null
            }
            // Compares the constructor's source text with the keys collected from router imports,
            // so `new Router()` counts only when that name came from @koa/router or koa-router.
            if (constructor?.let { file.sourceText(it) } in routerNames) {
                // Router options object, e.g. `new Router({ prefix: '/api' })`
                val optObject = node.field("arguments")?.firstNamedChild()
                    ?.takeIf { it.type == "object" }
                // The key may be quoted or bare, so stringValue handles the quoted form and
                // sourceText the bare one. A prefix value that is not a string literal gives null,
                // which becomes an empty path.
                val prefix = optObject?.namedChildren()
                    ?.firstOrNull { pair ->
                        pair.type == "pair" &&
                            (pair.field("key")?.let { file.stringValue(it) ?: file.sourceText(it) }) == "prefix"
                    }
                    ?.field("value")
                    ?.let { file.stringValue(it) }
                scope.addPath(variable, prefix.orEmpty())
            }
        }
        // This runs as a second pass so that every router variable is registered before chained
        // calls such as `new Router().get(...)` are attributed to it.
        inits.forEach { (variable, chain) ->
            if (scope.isRouter(variable) && chain.callSites.isNotEmpty()) {
                addCalls(file, variable, chain.callSites, scope)
            }
        }
        // Only chains whose root node is a plain identifier are considered; any other root skips
        // the chain.
        findCallChains(file).forEach { chain ->
            val routerName = chain.node.takeIf { it.type == "identifier" }
                ?.let { file.sourceText(it) } ?: return@forEach
            if (scope.isRouter(routerName)) addCalls(file, routerName, chain.callSites, scope)
        }
    }

    private fun addCalls(
        file: DiscoveryContext,
        routerName: String,
        sites: List<CallSite>,
        scope: RouterGraph.Scope,
    ) {
        sites.forEach { call ->
            val firstArg = call.arguments.getOrNull(0)
            val secondArg = call.arguments.getOrNull(1)
            when {
                call.name in httpMethods -> {
                    // Named routes: router.get('name', '/path', ...)
                    val hasName = file.stringValue(firstArg) != null && file.stringValue(secondArg) != null
                    val path = if (hasName) file.stringValue(secondArg) else file.stringValue(firstArg)
                    scope.addRoute(
                        routerName,
                        when (call.name) {
                            "all" -> null
                            "del" -> "DELETE"
                            else -> call.name.uppercase()
                        }.let(::listOfNotNull),
                        path,
                        call.node,
                        if (hasName) file.stringValue(firstArg) else null,
                    )
                }
                call.name == "prefix" -> file.stringValue(firstArg)?.let { scope.setBasePath(routerName, it) }
                call.name == "use" -> {
                    // For `use('/v1', child.routes())` the base is '/v1'; without a leading string
                    // the child mounts at the empty path. An argument becomes a mounted child only
                    // if its chain is exactly one `routes()` or `middleware()` call on an
                    // identifier, so other middleware is ignored.
                    val basePath = file.stringValue(firstArg) ?: ""
                    val childVars = call.arguments
                        .map { buildCallChain(file, it) }
                        .filter { chain ->
                            chain.callSites.singleOrNull()?.name in setOf("routes", "middleware")
                        }
                        .mapNotNull { chain ->
                            chain.node.takeIf { it.type == "identifier" }?.let { file.sourceText(it) }
                        }
                    childVars.forEach { child -> scope.mount(routerName, basePath, child) }
                }
            }
        }
    }

    private fun isKoaRouter(importedFrom: String) =
        importedFrom == "@koa/router" || importedFrom == "koa-router"

    private companion object {
        /**
         * Adds Koa's `all` and `del` to the standard verb names so that addCalls treats them as
         * routes.
         */
        val httpMethods = HttpMethods.methodNames + setOf("all", "del")
    }
}
