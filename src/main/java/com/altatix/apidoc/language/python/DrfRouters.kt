package com.altatix.apidoc.language.python

import com.altatix.apidoc.discover.CallSite
import apidoc.scan.ActionResolver
import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.DrfSchemaGenerator
import apidoc.scan.ImportTable
import apidoc.scan.ProjectTree
import apidoc.scan.PythonAstScanner
import apidoc.scan.SyntaxNode
import apidoc.scan.ImportResolver.resolveImportedName

/**
 * Turns the viewsets in a folder into routes, based on the `register` calls made on a
 * DRF router: `router = DefaultRouter()` plus `router.register(r"users", UserViewSet)`,
 * and `@action` methods on the viewset.
 *
 * It also understands the `drf-nested-routers` add-on, whose routers sit inside a
 * parent router:
 *
 * ```
 * router = routers.DefaultRouter()
 * router.register(r"profile", views.ProfileViewSet, basename="profile")
 *
 * organizations_router = routers.NestedSimpleRouter(router, r"profile", lookup="profile")
 * organizations_router.register(r"organizations", views.OrganizationViewSet, basename="organization")
 * ```
 *
 * Examples:
 *
 * ```
 * router = DefaultRouter(trailing_slash=False)
 * router.register(r"users", UserViewSet, base_name="user")
 * router.register(r"articles", ArticleViewSet)
 * ```
 *
 * Scope:
 *
 *  * Supported routers:
 *    * `DefaultRouter` (adds the `api-root` route when it has registrations).
 *    * `SimpleRouter`.
 *  * Supported nested routers (from the `drf-nested-routers` add-on, import path
 *    `rest_framework_nested`):
 *    * `NestedSimpleRouter`
 *    * `NestedDefaultRouter` — also adds the `api-root` route.
 *    * `NestedMixin`
 *  * Classes in the folder that derive from these routers are recognized too.
 *  * A router must be bound by a module-level assignment such as `router = DefaultRouter()`.
 *  * `trailing_slash` is read per instance; a nested router without it inherits its
 *    parent's.
 *  * Prefixes that look like regular expressions are reported with `UNSUPPORTED_PATH`
 *    and omitted.
 *  * Routers merged with `router.registry.extend(other.registry)` contribute their
 *    registrations.
 */
internal object DrfRouters {

    private val routerPackages: Set<String> = setOf("rest_framework")
    private val routerClassNames: Set<String> = setOf("DefaultRouter", "SimpleRouter")
    private val nestedRouterPackages: Set<String> = setOf("rest_framework_nested")
    private val nestedRouterClassNames: Set<String> = setOf("NestedSimpleRouter", "NestedDefaultRouter")

    /**
     * What kind of router a class is. `root` routers add the `api-root` route;
     * `nested` routers hang under a parent router.
     */
    private data class Kind(val nested: Boolean, val root: Boolean)

    /**
     * A router bound by `X = <router>(...)`. `name` is the bound name `X`;
     * `trailingSlash` is `"/"` or `""`. Nested routers carry their [parent], the
     * prefix they hang under and the lookup prefix of the parent's URL parameter.
     */
    internal class RouterInfo(
        val name: String,
        val file: DiscoveryContext,
        val node: SyntaxNode,
        val trailingSlash: String,
        val root: Boolean,
        val parent: RouterInfo? = null,
        val parentPrefix: String = "",
        val lookupPrefix: String = "",
        val depth: Int = 0,
    ) {
        // This key identifies a router by defining file and bound name. findRegistrations uses it
        // to stop walking a router twice.
        val uniqueKey: String get() = "${file.source.path}:$name"
    }

    /** A `router.register(prefix, viewSet)` call site, before resolution to a route. */
    private class Registration(
        val prefix: String?,
        val viewSetName: String?,
        val file: DiscoveryContext,
        val node: SyntaxNode,
        val callSite: CallSite,
    )

    /**
     * One resolved route surfaced from a router. The route name is `BASE_NAME-ACTION`;
     * this object carries the parsed pieces alongside a reference to the ViewSet method
     * that handles the request.
     */
    internal class Route(
        val pathPrefix: String,
        val httpMethod: String,
        val routeName: String?,
        val file: DiscoveryContext,
        val node: SyntaxNode,
        val actionRef: Pair<DiscoveryContext, SyntaxNode>?,
        val action: String?,
        val viewSetRef: Pair<DiscoveryContext, SyntaxNode>?,
        /**
         * Warnings of the underlying [ActionResolver.ActionSummary].
         */
        val warnings: List<String>,
    )

    /**
     * Resolves a router name such as `router` to the module-level assignment
     * `router = DefaultRouter()` that binds it. [resolvingRouters] holds the routers
     * already being resolved, so parent cycles end. Other shapes give null.
     */
    fun resolveRouter(
        project: ProjectTree,
        file: DiscoveryContext,
        expr: String,
        resolvingRouters: Set<String> = emptySet(),
    ): RouterInfo? {
        // Resolve local import aliases once before looking for the matching binding.
        val resolved = resolveImportedName(project, file, expr) ?: return null
        /**
         * A dotted local name cannot equal an identifier on the left of an assignment, so it
         * cannot be bound here.
         */
        val (target, localName) = resolved
        if (localName.contains('.')) {
            return null
        }

        // Guards against parent cycles and too deep nesting.
        val nestedRouterKey = target.source.path + ":" + localName
        /**
         * The key has the same "path:name" form as RouterInfo.uniqueKey. Each parent hop adds one
         * key, so a chain of more than 8 nested routers resolves to null, just as a cycle does.
         */
        if (nestedRouterKey in resolvingRouters || resolvingRouters.size >= 8) {
            return null
        }

        // Extract module-level assignments such as `router = DefaultRouter()`.
        for (assignment in target.tree.root.descendants().filter { it.isAssignment() }) {
            val left = assignment.field("left")
            // Only a plain `name = ...` target matches; tuple and attribute targets are skipped.
            // The first matching assignment whose call classifies as a router wins.
            if (left?.type != "identifier" || target.sourceText(left) != localName) {
                continue
            }

            // Only call expressions can instantiate a router.
            val rhs = assignment.field("right")?.takeIf { it.isCallNode() } ?: continue
            val call = CallSiteParser.callSite(target, rhs) ?: continue
            // Skip shapes we cannot resolve from AST.
            val functionExpr = call.node.field("function")?.takeIf {
                it.type == "identifier" || it.type == "attribute"
            } ?: continue
            val fnText = target.sourceText(functionExpr)
            // Only classes that classify as DRF routers count.
            val classification = classifyRouter(project, target, fnText, 0) ?: continue

            // `trailing_slash=False` makes the router emit URLs without a trailing slash.
            val trailingSlashFlag = DrfSchemaGenerator.parseBoolean(
                CallSiteParser.keywordArgument(target, call, "trailing_slash"),
            )

            // Nested routers carry the parent router and URL prefix in their constructor.
            if (!classification.nested) {
                // Only an explicit False drops the slash. A missing or unparseable
                // `trailing_slash` keeps "/" on top-level routers.
                return RouterInfo(
                    name = localName,
                    file = target,
                    node = call.node,
                    trailingSlash = if (trailingSlashFlag == false) "" else "/",
                    root = classification.root,
                )
            }

            // Resolve nested constructor arguments from positional or keyword forms.
            // Accept calls such as `NestedSimpleRouter(parent, r"profile", lookup="profile")`.
            val parentExpr = PythonAstScanner.findArgument(target, call, 0, "parent_router")
                ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                ?: return null
            val parentName = target.sourceText(parentExpr)
            // The parent name is resolved from the nested router's own module, and this router's
            // key is added to the set so cycles end.
            val parent = resolveRouter(
                project,
                target,
                parentName,
                resolvingRouters + nestedRouterKey,
            ) ?: return null
            // parent_prefix must resolve to a string literal. Otherwise the nested router is not
            // recognized at all.
            val parentPrefix = PythonAstScanner.findArgument(target, call, 1, "parent_prefix")
                ?.let { PythonAstScanner.resolveStringLiteral(target, it) }
                ?: return null
            val explicitLookup = CallSiteParser.keywordArgument(target, call, "lookup")
                ?.let { PythonAstScanner.resolveStringLiteral(target, it) }
            // Without `lookup=`, the URL parameter is numbered by nesting depth. A parent at depth
            // 0 gives "nested_1", so the lookupPrefix is "nested_1_" and the parent parameter
            // becomes `<nested_1_pk>`.
            val nestedPrefix = explicitLookup ?: "nested_${parent.depth + 1}"
            return RouterInfo(
                name = localName,
                file = target,
                node = call.node,
                trailingSlash = when (trailingSlashFlag) {
                    true -> "/"
                    false -> ""
                    // A nested router without its own `trailing_slash` takes its parent's. This is
                    // already resolved, so the value inherits down the whole chain.
                    null -> parent.trailingSlash
                },
                root = classification.root,
                parent = parent,
                parentPrefix = parentPrefix,
                lookupPrefix = "${nestedPrefix}_",
                depth = parent.depth + 1,
            )
        }
        return null
    }

    /**
     * Returns the router kind for a router class from `rest_framework` or
     * `rest_framework_nested`, or for a class in the folder that derives from one.
     * [depth] counts the base classes walked so far; the walk stops at 8.
     */
    private fun classifyRouter(
        project: ProjectTree,
        file: DiscoveryContext,
        expr: String,
        depth: Int,
    ): Kind? {
        // Imports are read from the file where expr appears, which is the defining file on
        // recursive calls.
        val imports = ImportTable.collectImports(file)
        val className = expr.substringAfterLast('.')
        // Recognize `DefaultRouter` and `SimpleRouter` from `rest_framework`.
        if (imports.matches(expr, routerPackages, routerClassNames)) {
            // className is the last dotted segment, so `routers.DefaultRouter` also counts as
            // root.
            return Kind(nested = false, root = className == "DefaultRouter")
        }
        if (imports.matches(
                expr,
                nestedRouterPackages,
                nestedRouterClassNames,
            )
        ) {
            return Kind(nested = true, root = className == "NestedDefaultRouter")
        }

        // NestedMixin is nested but never root on its own. Root comes only from a DefaultRouter
        // base.
        if (imports.matches(expr, nestedRouterPackages, setOf("NestedMixin"))) {
            return Kind(nested = true, root = false)
        }

        // Fall through to user-defined wrappers such as `class MyRouter(router.NestedMixin, router.DefaultRouter): pass`.
        // The walk gives up after 8 levels of base classes.
        if (depth >= 8) {
            // depth counts base classes walked. The first call passes 0, so at most 8 levels of
            // subclasses are followed.
            return null
        }
        val classInfo = PythonAstScanner.resolveDefinition(project, file, expr)
            ?.takeIf { it.second.type == "class_definition" }
            ?: return null

        // Each base name is classified in the file that defines the class, so it resolves through
        // that module's imports. Bases that are not routers are dropped, and one router base is
        // enough.
        val nestedResults = PythonAstScanner.listSuperclassNames(classInfo.first, classInfo.second)
            .mapNotNull { classifyRouter(project, classInfo.first, it, depth + 1) }
        if (nestedResults.isEmpty()) return null
        // Flags are ORed across bases. For example, `(NestedMixin, DefaultRouter)` yields
        // nested=true and root=true.
        return Kind(
            nested = nestedResults.any { it.nested },
            root = nestedResults.any { it.root },
        )
    }

    /**
     * Walks the [router]'s register calls and returns the resulting routes, together
     * with diagnostics for the registrations that were left out.
     */
    fun collectRoutes(project: ProjectTree, router: RouterInfo): Pair<List<Route>, List<RouteDiagnostic>> {
        val routes = ArrayList<Route>()
        val diagnostics = ArrayList<RouteDiagnostic>()
        // Nested routers put their parents' detail URLs before every register prefix.
        val scopePrefix = computeFullPrefix(project, router) ?: run {
            diagnostics.add(
                RouteDiagnostic(
                    router.file,
                    router.node,
                    "UNRESOLVED_ROUTE",
                    "Nested DRF router ${router.name}'s parent prefix ${router.parentPrefix} " +
                        "is not registered on its parent router; its routes are omitted.",
                ),
            )
            return routes to diagnostics
        }
        // Collect this router's direct registrations and those of routers merged into it.
        val registrations = findRegistrations(project, router)

        for (registration in registrations) {
            val file = registration.file
            val prefix = registration.prefix
            val viewSetName = registration.viewSetName
            // prefix is null unless it resolves to a string literal. viewSetName is null unless
            // the argument is a plain name or attribute.
            if (prefix == null || viewSetName == null) {
                diagnostics.add(
                    RouteDiagnostic(
                        file,
                        registration.node,
                        "UNRESOLVED_ROUTE",
                        "DRF router registration needs a literal prefix and a ViewSet; omitted.",
                    ),
                )
                continue
            }
            // The prefix itself may be a regex (for example `r"(?P<parent_id>\w+)/items"`).
            // Showing `<...>` as a single path parameter would hide the custom route shape, so leave it for review.
            if (prefix.any { it in regexSpecialChars }) {
                diagnostics.add(
                    RouteDiagnostic(
                        file,
                        registration.node,
                        "UNSUPPORTED_PATH",
                        "DRF router prefix $prefix is a regular expression that needs review; omitted.",
                    ),
                )
                continue
            }
            val viewSetHit = PythonAstScanner.resolveDefinition(project, file, viewSetName)
                ?.takeIf { it.second.type == "class_definition" }
            val actionSummary = viewSetHit?.let { ActionResolver.summarize(project, it.first, it.second) }
            // summarize returning null means the class resolves but is not treated as a DRF
            // ViewSet.
            if (viewSetHit == null || actionSummary == null) {
                diagnostics.add(
                    RouteDiagnostic(
                        file,
                        registration.node,
                        "UNRESOLVED_ROUTE",
                        "DRF ViewSet $viewSetName is not declared in this folder, or not built on DRF's classes; its routes are omitted.",
                    ),
                )
                continue
            }
            // Explicit `basename` controls generated route names; otherwise it is derived from the ViewSet's `queryset`.
            // The `basename` argument is checked first, with the `base_name` keyword as fallback.
            val baseName = PythonAstScanner.findArgument(file, registration.callSite, 2, "basename")
                ?: CallSiteParser.keywordArgument(file, registration.callSite, "base_name")
            // A basename that is not a string literal also falls back to the queryset name. If
            // both are null, every route name is null.
            val routeBase = baseName?.let { PythonAstScanner.resolveStringLiteral(file, it) }
                ?: ActionResolver.findQuerysetName(project, viewSetHit.first, viewSetHit.second)

            // Build lookup/trailing-slash state before adding each route.
            // The detail URL parameter comes from the ViewSet's lookup field.
            val lookupParam = ActionResolver.lookupField(project, viewSetHit.first, viewSetHit.second)
            // With the default lookup field this is "<pk>".
            val lookupSegment = "<$lookupParam>"
            val trailing = router.trailingSlash
            // If listMethods yields a name twice, toMap keeps the later node.
            val methodIndex = PythonAstScanner.listMethods(viewSetHit.first, viewSetHit.second).toMap()

            // Generated LIST and CREATE routes for each supported collection action.
            for (actionName in listOf("list", "create").filter { it in actionSummary.actionNames }) {
                // getValue throws NoSuchElementException, so every name in the list above must be
                // a key of the method map. list and create both use the "list" suffix, matching
                // DRF's shared `BASE_NAME-list` route name.
                val httpMethod = ActionResolver.getActionHttpMethods().getValue(actionName)
                addRoute(
                    routes,
                    file,
                    registration.node,
                    viewSetHit,
                    actionSummary,
                    routeBase,
                    joinUrlPath(scopePrefix, trailing, prefix),
                    httpMethod,
                    "list",
                    lookupActionNode(methodIndex, viewSetHit, actionName),
                    actionName = actionName,
                )
            }

            // Custom `@action` routes on the collection.
            for (action in actionSummary.drfActions.filter { !it.detail }) {
                // Each HTTP method of the action becomes its own route with the same path and
                // name.
                for (httpMethod in action.methods) {
                    addRoute(
                        routes,
                        file,
                        registration.node,
                        viewSetHit,
                        actionSummary,
                        routeBase,
                        joinUrlPath(scopePrefix, trailing, prefix, action.urlPath),
                        httpMethod,
                        action.urlName,
                        Pair(action.source, action.function),
                        actionName = null,
                    )
                }
            }

            // Generated detail routes use the ViewSet's lookup field/parameter.
            for (actionName in listOf("retrieve", "update", "partial_update", "destroy").filter {
                it in actionSummary.actionNames
            }) {
                val httpMethod = ActionResolver.getActionHttpMethods().getValue(actionName)
                addRoute(
                    routes,
                    file,
                    registration.node,
                    viewSetHit,
                    actionSummary,
                    routeBase,
                    joinUrlPath(scopePrefix, trailing, prefix, lookupSegment),
                    httpMethod,
                    "detail",
                    lookupActionNode(methodIndex, viewSetHit, actionName),
                    actionName = actionName,
                )
            }

            // Custom `@action` routes on a single object.
            for (action in actionSummary.drfActions.filter { it.detail }) {
                for (httpMethod in action.methods) {
                    addRoute(
                        routes,
                        file,
                        registration.node,
                        viewSetHit,
                        actionSummary,
                        routeBase,
                        joinUrlPath(scopePrefix, trailing, prefix, lookupSegment, action.urlPath),
                        httpMethod,
                        action.urlName,
                        Pair(action.source, action.function),
                        actionName = null,
                    )
                }
            }
        }

        // `DefaultRouter` and `NestedDefaultRouter` also expose `GET /` to `api-root`.
        // Emit it only when the router has registrations.
        if (router.root && registrations.isNotEmpty()) {
            // The root route has an empty path and no handler or ViewSet. Any registration counts
            // toward emitting it, including ones omitted with a diagnostic.
            routes.add(Route("", "GET", "api-root", router.file, router.node, null, null, null, emptyList()))
        }

        return routes to diagnostics
    }

    /**
     * Joins the non-empty [parts] with `/` after [basePrefix] and appends
     * [trailingSlash]. When no part is left and the base is not empty, the base
     * is returned alone.
     */
    private fun joinUrlPath(basePrefix: String, trailingSlash: String, vararg parts: String): String {
        val joined = parts.filter { it.isNotEmpty() }.joinToString("/")
        // The empty-parts case keeps a nested scope from getting a second slash. ("p/<x>/", "/",
        // "") gives "p/<x>/", ("", "/", "users") gives "users/", and ("", "/", "") gives "/".
        return if (joined.isEmpty() && basePrefix.isNotEmpty()) {
            basePrefix
        } else {
            basePrefix + joined + trailingSlash
        }
    }

    private fun addRoute(
        routes: ArrayList<Route>,
        file: DiscoveryContext,
        registrationNode: SyntaxNode,
        viewSet: Pair<DiscoveryContext, SyntaxNode>,
        summary: ActionResolver.ActionSummary,
        routeBase: String?,
        pathPrefix: String,
        httpMethod: String,
        suffix: String?,
        handler: Pair<DiscoveryContext, SyntaxNode>?,
        actionName: String?,
    ) {
        // `route.routeName` is generated as `BASE_NAME-ACTION`.
        val routeName = if (routeBase != null && suffix != null) "$routeBase-$suffix" else null
        routes.add(
            Route(
                pathPrefix = pathPrefix,
                httpMethod = httpMethod,
                routeName = routeName,
                file = file,
                node = registrationNode,
                actionRef = handler,
                action = actionName,
                viewSetRef = viewSet,
                warnings = summary.warnings,
            ),
        )
    }

    private fun lookupActionNode(
        methodIndex: Map<String, SyntaxNode>,
        viewSet: Pair<DiscoveryContext, SyntaxNode>,
        action: String,
    ): Pair<DiscoveryContext, SyntaxNode> {
        // An action with no method of that name in the class points at the ViewSet class node
        // instead.
        return methodIndex[action]?.let { Pair(viewSet.first, it) } ?: viewSet
    }

    /** A registration or router that was left out, with a code and a message saying why. */
    internal class RouteDiagnostic(
        val file: DiscoveryContext,
        val node: SyntaxNode,
        val code: String,
        val message: String,
    )

    /**
     * Walks every Python file in the folder for `<parent>.register(prefix, ViewSet, [basename=...])`.
     * Routers merged into [parent] with `parent.registry.extend(other.registry)` are
     * walked too, through [findRegistrations]. The [seen] set holds the routers
     * already walked, keyed by [RouterInfo.uniqueKey], so cycles end.
     */
    private fun findRegistrations(
        project: ProjectTree,
        parent: RouterInfo,
        seen: MutableSet<String> = HashSet(),
    ): List<Registration> {
        /**
         * The same seen set is shared with the merged routers walked below. A router reached
         * twice, for example through mutual `registry.extend`, contributes its registrations once.
         */
        if (!seen.add(parent.uniqueKey)) {
            return emptyList()
        }
        val registrations = ArrayList<Registration>()
        val mergedRouters = ArrayList<RouterInfo>()
        /**
         * Every Python file and every call is scanned on each walk. A register call on a
         * same-named router elsewhere is excluded by matchesParentRouter.
         */
        for (file in project.files.filter { it.source.path.endsWith(".py") }) {
            for (call in file.tree.root.descendants().filter { it.isCallNode() }) {
                val function = call.field("function") ?: continue
                if (function.type != "attribute") continue
                val target = function.field("object") ?: continue
                val methodName = function.field("attribute")?.let { file.sourceText(it) }
                if (methodName == "register") {
                    if (!matchesParentRouter(project, file, target, parent)) continue
                    val callSite = CallSiteParser.callSite(file, call) ?: continue
                    val prefixText = PythonAstScanner.findArgument(file, callSite, 0, "prefix")
                        ?.let { PythonAstScanner.resolveStringLiteral(file, it) }
                    val viewSetExpr = PythonAstScanner.findArgument(file, callSite, 1, "viewset")
                        ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                    val viewSetName = viewSetExpr?.let { file.sourceText(it) }
                    registrations.add(Registration(prefixText, viewSetName, file, call, callSite))
                } else if (methodName == "extend" && target.type == "attribute") {
                    if (target.field("attribute")?.let { file.sourceText(it) } != "registry") continue
                    val parentExpr = target.field("object") ?: continue
                    if (!matchesParentRouter(project, file, parentExpr, parent)) continue
                    val callSite = CallSiteParser.callSite(file, call) ?: continue
                    // The other router is the first positional argument; keyword arguments are
                    // skipped.
                    val otherArg = callSite.arguments.firstOrNull {
                        it.type != "keyword_argument" && it.isNamed
                    } ?: continue
                    if (otherArg.type != "attribute") continue
                    if (otherArg.field("attribute")?.let { file.sourceText(it) } != "registry") continue
                    val otherRouterExpr = otherArg.field("object") ?: continue
                    // Resolution starts from this file with no routers in progress. Cycles between
                    // merged routers are stopped by the seen set, not here.
                    val mergedRouter = resolveRouter(project, file, file.sourceText(otherRouterExpr)) ?: continue
                    mergedRouters.add(mergedRouter)
                }
            }
        }
        /**
         * Merged routers are walked after the file scan. Their registrations come after the direct
         * ones, in file order and then call order.
         */
        for (child in mergedRouters) {
            registrations.addAll(findRegistrations(project, child, seen))
        }
        return registrations
    }

    /**
     * Does the expression [parentExpr] (the receiver of a `register` or
     * `registry.extend` call) refer to [parent]? The expression is resolved through
     * its imports and compared on `name` + `file.source.path` (the latter
     * distinguishes two routers in different modules that happen to share a name).
     */
    private fun matchesParentRouter(
        project: ProjectTree,
        file: DiscoveryContext,
        parentExpr: SyntaxNode,
        parent: RouterInfo,
    ): Boolean {
        if (parentExpr.type != "identifier" && parentExpr.type != "attribute") return false
        val exprText = file.sourceText(parentExpr)
        val (target, localName) = resolveImportedName(project, file, exprText) ?: return false
        // Matching on the defining file as well as the name keeps two same-named routers in
        // different modules apart.
        return localName == parent.name &&
            target.source.path == parent.file.source.path
    }

    /**
     * Builds the URL prefix inserted before every route registered on
     * [router]. The structure depends on the nesting depth:
     *
     * ```
     * Root parent                                                 → ""
     * NestedSimpleRouter(router, "profile", lookup="profile")     → "profile/<profile_pk>/"
     * Two levels deep                                             → "profile/<profile_pk>/organizations/<organization_pk>/"
     * ```
     *
     * Returns null when the parent's register call cannot be matched on its
     * `parent_prefix`.
     */
    private fun computeFullPrefix(
        project: ProjectTree,
        router: RouterInfo,
    ): String? {
        // A top-level router has no scope prefix; returning null is reserved for an unmatched
        // parent.
        val parent = router.parent ?: return ""
        val prefixFromAbove = computeFullPrefix(project, parent) ?: return null
        // Takes the first parent registration whose literal prefix equals parent_prefix, counting
        // registrations merged through registry.extend. Each call starts with a fresh seen set.
        val parentRegister = findRegistrations(project, parent).firstOrNull {
            it.prefix == router.parentPrefix
        } ?: return null
        // The parent's lookup field tells us what URL parameter name to use
        // for that level — `pk` unless the viewset declared another one.
        val parentViewSet = parentRegister.viewSetName?.let {
            PythonAstScanner.resolveDefinition(project, parentRegister.file, it)
                ?.takeIf { hit -> hit.second.type == "class_definition" }
        }
        val parentLookup = parentViewSet?.let {
            ActionResolver.lookupField(project, it.first, it.second)
        } ?: "pk"
        // With parentPrefix "profile", lookupPrefix "profile_" and lookup "pk", this gives
        // "profile/<profile_pk>/".
        val parentDetail = "${router.parentPrefix}/<${router.lookupPrefix}$parentLookup>/"
        // Concatenate without duplicating joins. `prefixFromAbove` already
        // ends with `/` (or is empty); `parentDetail` needs to sit
        // beneath it.
        return prefixFromAbove + parentDetail.removePrefix("/")
    }

    /**
     * Regex special characters that signal the registered prefix is a hand-written
     * URL pattern that cannot be pretty printed. Any prefix containing any of these
     * is reported with `UNSUPPORTED_PATH` and omitted.
     */
    private val regexSpecialChars: Set<Char> = setOf(
        '^', '$', '(', ')', '[', ']', '\\', '?', '*', '+', '|', '{', '}',
    )

    private fun SyntaxNode.isAssignment(): Boolean = type == "assignment"
    private fun SyntaxNode.isCallNode(): Boolean = type == "call"
}
