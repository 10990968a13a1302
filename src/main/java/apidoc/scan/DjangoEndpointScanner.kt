/*
 * Finds HTTP endpoints declared in Django `urlpatterns` modules, including DRF router
 * registrations, and turns them into ApiEndpoint records with paths, route names, methods and,
 * where a DRF serializer resolves, request and response schemas. accepts picks candidate root
 * files, and scan builds one shared RouteIndex and calls scanFile for each of them. scanFile skips
 * files that another file includes, so their routes are emitted only under the including prefix.
 * walkUrlpatterns recurses through include targets, carrying the joined path prefix, the namespace
 * list and the chain of visited files. It hands path() views to collectViewMethods and router
 * targets to includeRouter, and both end in addEndpoints; anything it cannot resolve statically
 * becomes an ApiDiagnostic instead of an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiEvidence
import com.altatix.apidoc.ApiMount
import com.altatix.apidoc.ApiScan
import apidoc.scan.ImportResolver.resolveImportedName
import apidoc.scan.ImportResolver.resolveModule
import com.altatix.apidoc.language.python.DrfRouters

/**
 * Scans Django URL configurations, following `urlpatterns` through `include`
 * chains and DRF routers, and produces [ApiEndpoint]s for the "django" framework.
 */
class DjangoEndpointScanner : FrameworkScanner {
    /**
     * Tag passed to CallSiteParser.buildEndpoint for each endpoint this scanner emits;
     * addEndpoints reads it through its scanner argument.
     */
    override val framework = "django"

    /** Whether [file] is a Django URL configuration module. */
    override fun accepts(file: DiscoveryContext): Boolean {
        // The suffix check runs first, so the tree of a non-Python file is never walked.
        if (!file.source.path.endsWith(".py")) return false
        val root = file.tree.root
        // Only top-level `from django.urls import ...` statements count, and the module text must
        // equal `django.urls` exactly, so `import django.urls` or an import nested in a function
        // or try block is not seen; the rest_framework check is the fallback.
        val importsUrls = root.children().any { child ->
            child.type == "import_from_statement" &&
                child.field("module_name")?.let { file.sourceText(it) } == "django.urls"
        }
        // A file qualifies if it imports `django.urls` or `rest_framework`, and if it
        // assigns `urlpatterns`.
        return (importsUrls ||
            ImportTable.importsFromAnyRoot(file, setOf("rest_framework"))) && urlpatternAssignments(file).isNotEmpty()
    }

    /** Scans every Django URL configuration in [project], merging endpoints and diagnostics into one [ApiScan]. */
    override fun scan(project: ProjectTree): ApiScan {
        // The `by lazy` delegate builds the index at most once, on the first scanFile call that
        // reads it, and every accepted file shares that instance; building it walks every Python
        // file in the project.
        val index: RouteIndex by lazy { RouteIndex(project) }
        return project.scanFiles({ accepts(it) }) { scanFile(it, project, index) }
    }

    /**
     * Walks a single file's `urlpatterns`, resolving `include` chains, routers,
     * and view references into [ApiEndpoint]s. Files reached through another
     * file's `include` are skipped.
     */
    private fun scanFile(file: DiscoveryContext, project: ProjectTree, index: RouteIndex): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // A module reached by another file's include is walked from that file with the right
        // prefix and namespaces; scanning it again as a root would emit its routes a second time
        // without them.
        if (file in index.includedFiles) return ApiScan(emptyList(), emptyList())
        // A root walk starts with no prefix, no namespace and an empty include chain.
        walkUrlpatterns(diagnostics, this, project, index, endpoints, file, prefix = "", names = emptyList(), seen = emptySet())
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Collects the HTTP methods a view class or decorated view function handles,
     * pairing each method with the view-set action it maps to (if any).
     */
    private fun collectViewMethods(
        file: DiscoveryContext,
        node: SyntaxNode,
        summary: ActionResolver.ActionSummary?,
    ): List<Pair<String, String?>> {
        if (node.type == "class_definition") {
            // Only direct statements of the class body that have a name field are read, so
            // handlers inherited from base classes are not seen here; a name such as `get` becomes
            // `GET`.
            val methods = node.field("body")?.children().orEmpty().mapNotNull { child ->
                val name = child.field("name")?.let { file.sourceText(it) } ?: return@mapNotNull null
                name.takeIf { it in HttpMethods.methodNames }?.uppercase()
            }
            // A summary that is not a view set stands for a generic view whose actions imply
            // methods; a view set gets its method-to-action map from the as_view dictionary in
            // walkUrlpatterns instead, so it falls to the plain list below.
            if (summary != null && !summary.isViewSet) {
                // getValue throws when an action name is missing from getActionHttpMethods, so
                // every name in summary.actionNames must be a key of that map.
                val reverse = summary.actionNames.map { name ->
                    val method = ActionResolver.getActionHttpMethods().getValue(name)
                    // GET is credited to `list` whenever the view has a list action, so actions
                    // [list, retrieve] both become (GET, list).
                    method to if (method == "GET" && "list" in summary.actionNames) "list" else name
                }
                // Declared handlers and the summary's methods are merged without duplicates, each
                // labelled with the first action in reverse that uses that method, or null.
                // Example: methods [GET], httpMethods [GET, POST], actions [list, create] give
                // [(GET, list), (POST, create)].
                val definitions = (methods + summary.httpMethods).distinct().map { method ->
                    method to reverse.firstOrNull { (candidateMethod, _) -> candidateMethod == method }?.second
                }
                // distinctBy keeps the first pair per method, so entries from definitions win and
                // reverse only adds methods that neither a handler nor the summary supplied.
                return (definitions + reverse).distinctBy { it.first }
            }
            // Without a summary, and for view sets, methods come only from handler names and carry
            // no action.
            return methods.map { it to null }
        }

        // A function view is only read inside a decorated_definition; an undecorated function
        // yields no methods and is later reported as UNRESOLVED_METHOD.
        val parent = node.parent?.takeIf { it.type == "decorated_definition" } ?: return emptyList()
        val decorators = parent.children().filter { it.type == "decorator" }
        // Descendants of each decorator are searched for a call named api_view or
        // require_http_methods; only the first such call, in decorator order, is used.
        val site = decorators.flatMap { decorator ->
            decorator.descendants().mapNotNull { CallSiteParser.callSite(file, it) }
        }.firstOrNull { it.name in setOf("api_view", "require_http_methods") }
        // When that call has a first argument, the function returns here whatever the argument
        // holds: string elements naming a known method are kept, and a non-literal argument gives
        // an empty list rather than falling through. Example: `@api_view(["GET", "post"])` gives
        // [GET, POST].
        site?.arguments?.firstOrNull()?.let { argument ->
            return argument.children()
                .mapNotNull { PythonAstScanner.resolveStringLiteral(file, it) }
                .filter { it.lowercase() in HttpMethods.methodNames }
                .map { it.uppercase() to null }
        }
        // Reached when no matching call has a first argument, as with `@api_view()`; the decorator
        // text must match exactly, so a qualified or reformatted decorator is not recognised.
        return when {
            decorators.any { file.sourceText(it) == "@require_GET" || file.sourceText(it) == "@require_safe" } ->
                listOf("GET" to null)

            decorators.any { file.sourceText(it) == "@require_POST" } -> listOf("POST" to null)
            else -> emptyList()
        }
    }

    /** Builds an [EndpointSpec] for the DRF generic [action] using [schema], or null for custom actions. */
    private fun specForAction(action: String?, schema: DrfSchemaGenerator.SchemaResult): EndpointSpec? = when (action) {
        "create" -> EndpointSpec(schema.requestSchema, schema.responseSchema, "201")
        "list" ->
            EndpointSpec(null, mapOf("type" to "array", "items" to schema.responseSchema), "200")

        "retrieve" -> EndpointSpec(null, schema.responseSchema, "200")
        "update" -> EndpointSpec(schema.requestSchema, schema.responseSchema, "200")
        "partial_update" -> EndpointSpec(schema.requestSchema.minus("required"), schema.responseSchema, "200")
        "destroy" -> EndpointSpec(null, null, "204")
        else -> null
    }

    /** Resolves the serializer of the view [node] in [file] to its schemas, or null. */
    private fun resolveSerializerSchemas(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): DrfSchemaGenerator.SchemaResult? {
        // Null when no serializer class is found for the view; its endpoints then get no spec and
        // carry the review notes from addEndpoints.
        val (serializerFile, serializerNode) = ActionResolver.findSerializerClass(project, file, node)
            ?: return null
        return DrfSchemaGenerator.buildSchemas(project, serializerFile, serializerNode)
    }

    /** Joins a URL [prefix] with a route [part] into a single normalized path. */
    private fun joinPath(prefix: String, part: String): String {
        // An empty route, as in `path("", include(...))`, must not add a segment, so only the
        // prefix is normalized.
        if (part.isEmpty()) {
            val joinedPrefix = CallSiteParser.joinPath(listOf(prefix))
            // If normalization dropped the trailing slash the prefix had, it is put back, so an
            // empty route under `api/` still ends in a slash.
            return if (prefix.endsWith('/') && !joinedPrefix.endsWith('/')) "$joinedPrefix/" else joinedPrefix
        }
        return CallSiteParser.joinPath(listOf(prefix, part))
    }

    /** Joins the namespace [names] with a route [name] into a `namespace:name` key. */
    private fun joinKey(names: List<String>, name: String): String = (names + name).joinToString(":")

    /**
     * If [node] is an `include(...)` call, returns its target node, the app
     * name given as the second item of an `include((target, app_name))` tuple,
     * and the value of its `namespace` keyword argument.
     */
    private fun resolveInclude(
        file: DiscoveryContext,
        node: SyntaxNode,
    ): Triple<SyntaxNode, String?, String?>? {
        // Anything that is not a call named include gives null, which walkUrlpatterns reads as a
        // plain view target.
        val call = CallSiteParser.callSite(file, node) ?: return null
        if (call.name != "include") return null
        val args = call.arguments
        // Keyword arguments are skipped when picking the target; a call with no positional
        // argument gives null.
        val first = args.firstOrNull { it.type != "keyword_argument" } ?: return null
        // Null when there is no `namespace=` keyword or its value is not a string literal.
        val namespace = PythonAstScanner.resolveStringLiteral(
            file,
            CallSiteParser.keywordArgument(file, call, "namespace"),
        )
        // A tuple target takes the `include((module, app_name))` form. Example:
        // `include(("shop.urls", "shop"), namespace="store")` gives (node of "shop.urls", "shop",
        // "store").
        if (first.type == "tuple") {
            // Extra nodes such as comments inside the tuple are dropped so they can't take an
            // element position.
            val parts = first.namedChildren().filterNot { it.isExtra }
            val urlsModule = parts.firstOrNull() ?: return null
            val nameArg = PythonAstScanner.resolveStringLiteral(file, parts.getOrNull(1))
            return Triple(urlsModule, nameArg, namespace)
        }
        // Any other target, be it a string, a `router.urls` reference or a list, is returned
        // unchanged for the caller to classify.
        return Triple(first, null, namespace)
    }

    /** Resolves a string-literal include target in [file] to the module file it names, if any. */
    private fun resolveIncludedFile(
        project: ProjectTree,
        file: DiscoveryContext,
        node: SyntaxNode,
    ): DiscoveryContext? {
        // Only a string-literal target names a module; a `router.urls` or list target gives null
        // here and is tried as routers instead.
        val name = PythonAstScanner.resolveStringLiteral(file, node) ?: return null
        return resolveModule(project, file, name)
    }

    /** Resolves a `<variable>.urls` reference in [file] to its [DrfRouters.RouterInfo], if any. */
    private fun resolveRouter(
        project: ProjectTree,
        file: DiscoveryContext,
        node: SyntaxNode,
    ): DrfRouters.RouterInfo? {
        // Only `<object>.urls` attributes qualify; the object's full source text, such as
        // `api.router`, becomes the router variable name.
        if (node.type != "attribute" || node.field("attribute")?.let { file.sourceText(it) } != "urls") return null
        return node.field("object")?.let { resolveRouterName(project, file, file.sourceText(it)) }
    }

    /** Resolves the router variable [name] in [file] to its [DrfRouters.RouterInfo]; null when [name] is empty or unresolved. */
    private fun resolveRouterName(
        project: ProjectTree,
        file: DiscoveryContext,
        name: String,
    ): DrfRouters.RouterInfo? =
        name.takeIf { it.isNotEmpty() }?.let { variable -> DrfRouters.resolveRouter(project, file, variable) }

    /** Reads the module-level `app_name = "..."` of a URL-configuration file, for include namespacing. */
    private fun findAppName(file: DiscoveryContext): String? {
        // Only top-level statements are scanned, and the first `app_name` assigned a string
        // literal wins; a non-literal value is passed over in favour of a later assignment.
        for (child in file.tree.root.children()) {
            // An assignment may arrive wrapped in an expression_statement, so the wrapper's first
            // named child is checked instead; an empty wrapper is skipped.
            val statement = if (child.type == "expression_statement") {
                child.firstNamedChild() ?: continue
            } else {
                child
            }
            if (statement.type != "assignment") continue
            if (statement.field("left")?.let { file.sourceText(it) } != "app_name") continue
            val appName = statement.field("right")?.let { PythonAstScanner.resolveStringLiteral(file, it) } ?: continue
            return appName
        }
        return null
    }

    /**
     * Returns the `<router>.urls` references an include target expands to,
     * or empty when the target is a literal list or holds anything else.
     */
    private fun resolveRouterList(file: DiscoveryContext, node: SyntaxNode): List<SyntaxNode> {
        // collectFromNode accepts lists, tuples, binary operator chains, `.urls` attributes and
        // format_suffix_patterns calls; anything else gives null and so no routers.
        val collected = collectFromNode(file, node, emptyList()) ?: return emptyList()
        // A literal list or tuple target is rejected even when it holds only routers, and every
        // collected node must be an attribute whose last part is `urls`. Example: `router.urls +
        // other.urls` gives both nodes, `[router.urls]` gives none.
        return collected.takeIf {
            node.type != "list" && node.type != "tuple" &&
                it.all { c -> c.type == "attribute" && c.field("attribute")?.let { a -> file.sourceText(a) } == "urls" }
        } ?: emptyList()
    }

    /** Appends the endpoint for [method] at [path], or an UNSUPPORTED_PATH diagnostic when [path] can't be parsed. */
    private fun addEndpoints(
        diagnostics: MutableList<ApiDiagnostic>,
        endpoints: MutableList<ApiEndpoint>,
        scanner: DjangoEndpointScanner,
        callSiteFile: DiscoveryContext,
        node: SyntaxNode,
        method: String,
        path: String,
        name: String?,
        view: Pair<DiscoveryContext, SyntaxNode>?,
        schema: DrfSchemaGenerator.SchemaResult?,
        action: String?,
        mount: ApiMount?,
        runtimeNotes: List<String>,
    ) {
        // Parsing turns the Django route into the endpoint path and its parameters; a null result
        // means some part could not be handled, and the route is reported and dropped.
        val parsedPath = PythonPathFactory.parse(path)
        if (parsedPath == null) {
            diagnostics += ApiDiagnostic(
                "UNSUPPORTED_PATH",
                "Django path converter needs review.",
                callSiteFile.evidenceOf(node)
            )
            return
        }
        // A spec exists only when there is a serializer schema and the action is one of the six
        // generic actions; custom actions and function views get none.
        val spec = schema?.let { scanner.specForAction(action, it) }
        // The generic caveat comes when no spec was built, the pagination caveat for list actions,
        // then the route's runtime warnings and the schema warnings, in that order.
        val reviewNotes = buildList {
            if (spec == null) {
                add("Django middleware, serializers, generic view inheritance and global URL configuration are not resolved")
            }
            if (action == "list") {
                add("Pagination, when configured, wraps the list in a page object")
            }
            addAll(runtimeNotes)
            schema?.warnings?.let { addAll(it) }
        }
        // The authentication note always comes first, then the status note when there is no spec,
        // then the review notes.
        val allNotes = listOf("Authentication and middleware are not resolved") +
            listOfNotNull(if (spec == null) "Response statuses and schemas need review" else null) +
            reviewNotes
        // The view's source is appended unless it lies inside the route expression itself.
        val viewSource = view?.let { (viewFile, viewNode) ->
            val sameAsRoute = viewFile === callSiteFile &&
                viewNode.startByte >= node.startByte && viewNode.endByte <= node.endByte
            // Same-file is decided by reference identity and containment by byte offsets; when
            // appended, the view's file path and its text follow the route source on new lines.
            if (sameAsRoute) null else "\n${viewFile.source.path}:\n${viewFile.sourceText(viewNode)}"
        }.orEmpty()
        // The evidence points at the view definition rather than the route, and is null when no
        // view resolved.
        val viewEvidence = view?.let { (viewFile, viewNode) -> viewFile.evidenceOf(viewNode) }
        // The endpoint is built at the route node and overlaid with the parsed parameters and the
        // spec's schemas and status; requestBodyRequired is null without a request schema, false
        // for partial_update, whose schema had its `required` key removed in specForAction, and
        // true otherwise.
        endpoints += CallSiteParser.buildEndpoint(callSiteFile, node, scanner.framework, method, parsedPath.path).copy(
            name = name,
            parameters = parsedPath.parameters,
            requestBody = spec?.requestBodySchema,
            response = spec?.responseBodySchema,
            statusCode = spec?.statusCode,
            requestBodyRequired = spec?.requestBodySchema?.let { action != "partial_update" },
            mount = mount,
            notes = allNotes,
            sourceSnippet = callSiteFile.sourceText(node) + viewSource,
            functionSource = viewEvidence,
        )
    }

    /** Resolves the router variable [target] and appends the endpoints of its registered routes. */
    private fun includeRouter(
        scanner: DjangoEndpointScanner,
        project: ProjectTree,
        diagnostics: MutableList<ApiDiagnostic>,
        endpoints: MutableList<ApiEndpoint>,
        callSiteFile: DiscoveryContext,
        node: SyntaxNode,
        target: String,
        inheritedPrefix: String,
        names: List<String>,
    ) {
        // An empty or unresolvable variable name gives UNRESOLVED_INCLUDE and no endpoints.
        val router = scanner.resolveRouterName(project, callSiteFile, target)
        if (router == null) {
            diagnostics += ApiDiagnostic(
                "UNRESOLVED_INCLUDE",
                "Django include target could not be resolved uniquely.",
                callSiteFile.evidenceOf(node)
            )
            return
        }
        // Each route carries one HTTP method on one path; router diagnostics come back with their
        // own file and node and are turned into evidence from those.
        val (routes, routeDiagnostics) = DrfRouters.collectRoutes(project, router)
        routeDiagnostics.forEach { diagnostic ->
            diagnostics += ApiDiagnostic(diagnostic.code, diagnostic.message, diagnostic.file.evidenceOf(diagnostic.node))
        }
        // The mount records where the router variable is defined, while its prefix is the URL
        // prefix the router is included under.
        val mount = ApiMount(
            name = router.name,
            kind = "router",
            file = router.file.source.path,
            line = router.node.startLine,
            prefix = CallSiteParser.joinPath(listOf(inheritedPrefix)),
        )
        // Routes that share an action node reuse one resolved serializer schema, sparing repeated
        // serializer lookups within this router.
        val schemaCache = HashMap<SyntaxNode, DrfSchemaGenerator.SchemaResult?>()
        routes.forEach { route ->
            val prefix = scanner.joinPath(inheritedPrefix, route.pathPrefix)
            val schema = route.actionRef?.let { (actionFile, actionNode) ->
                schemaCache.getOrPut(actionNode) { scanner.resolveSerializerSchemas(project, actionFile, actionNode) }
            }
            // Route names get the namespace chain, so names [api] and `user-list` give
            // `api:user-list`.
            val name = route.routeName?.let { scanner.joinKey(names, it) }
            addEndpoints(
                diagnostics, endpoints, scanner, route.file, route.node, route.httpMethod, prefix, name, route.viewSetRef,
                schema, route.action, mount, route.warnings,
            )
        }
    }

    /** Recursively walks a Django `urlpatterns` module, reporting unresolved pieces to [diagnostics] and adding resolved [ApiEndpoint]s to [endpoints]. */
    private fun walkUrlpatterns(
        diagnostics: MutableList<ApiDiagnostic>,
        scanner: DjangoEndpointScanner,
        project: ProjectTree,
        index: RouteIndex,
        endpoints: MutableList<ApiEndpoint>,
        file: DiscoveryContext,
        prefix: String,
        names: List<String>,
        seen: Set<String>,
    ) {
        // seen holds only the files on the current include chain, so a file met again down that
        // chain is a cycle, while one module included from two sibling routes is walked once per
        // prefix. The size check stops the walk once 32 files are already on the chain.
        if (file.source.path in seen || seen.size >= 32) {
            diagnostics += ApiDiagnostic(
                "URL_INCLUDE_CYCLE",
                "Django URL include cycle or nesting limit reached.",
                ApiEvidence(file.source.path, 1, 1)
            )
            return
        }

        // Null also covers a file with no `urlpatterns` assignment, so an included module without
        // one is reported as dynamic.
        val elements = collectUrlpatterns(file)
        if (elements == null) {
            diagnostics += ApiDiagnostic(
                "DYNAMIC_URLCONF",
                "Django urlpatterns is not a literal list.",
                ApiEvidence(file.source.path, 1, 1)
            )
            return
        }
        for (element in elements) {
            // A bare `router.urls` element, as from `urlpatterns += router.urls`, mounts the
            // router at the current prefix with the current namespaces.
            if (element.type == "attribute") {
                element.field("object")?.let {
                    includeRouter(
                        scanner, project, diagnostics, endpoints, file, element,
                        file.sourceText(it), prefix, names,
                    )
                }
                continue
            }

            // Elements that are not calls, or calls to anything but path and re_path, are skipped
            // without a diagnostic.
            val call = CallSiteParser.callSite(file, element) ?: continue
            if (call.name !in setOf("path", "re_path")) continue
            // The route comes from the first positional argument or the `route=` keyword and must
            // be a string literal.
            val route = PythonAstScanner.resolveStringLiteral(
                file,
                PythonAstScanner.findArgument(file, call, 0, "route"),
            )
            val target = PythonAstScanner.findArgument(file, call, 1, "view")
            // re_path is always reported and omitted, since its regex route isn't translated; a
            // missing or non-literal route or a missing view is reported the same way.
            if (route == null || target == null || call.name == "re_path") {
                diagnostics += ApiDiagnostic(
                    "UNRESOLVED_ROUTE",
                    "Django dynamic/regular-expression route needs review; omitted.",
                    file.evidenceOf(element)
                )
                continue
            }

            // The prefix is joined before dispatch, so both included modules and views receive the
            // full path.
            val routePath = scanner.joinPath(prefix, route)
            // The Triple branch matches whenever the view argument is an include call; every other
            // target is treated as a view.
            when (val include = scanner.resolveInclude(file, target)) {
                is Triple<SyntaxNode, String?, String?> -> {
                    val nestedFile = resolveIncludedFile(project, file, include.first)
                    if (nestedFile != null) {
                        // Namespace order: the `namespace=` keyword, then the tuple's app name,
                        // then the included module's own `app_name`; with none of them the
                        // namespace list is unchanged.
                        val nestedName = include.third ?: include.second ?: findAppName(nestedFile)
                        // The current file joins the chain only for the nested walk, so sibling
                        // includes don't see it.
                        walkUrlpatterns(
                            diagnostics, scanner, project, index, endpoints, nestedFile, routePath,
                            names + listOfNotNull(nestedName), seen + file.source.path
                        )
                    } else {
                        // A target that names no module may be router `.urls` references; each
                        // gets its own router include under the same prefix.
                        val routerNames = resolveRouterList(file, include.first)
                        if (routerNames.isNotEmpty()) {
                            routerNames.forEach { routerName ->
                                val objectName = routerName.field("object")?.let { file.sourceText(it) }.orEmpty()
                                // No app_name lookup happens here, since there is no module file
                                // to read it from.
                                includeRouter(
                                    scanner, project, diagnostics, endpoints, file, element, objectName,
                                    routePath, names + listOfNotNull(include.third ?: include.second),
                                )
                            }
                        } else {
                            diagnostics += ApiDiagnostic(
                                "UNRESOLVED_INCLUDE",
                                "Django include target could not be resolved uniquely.",
                                file.evidenceOf(element)
                            )
                        }
                    }
                }

                else -> {
                    // For `SomeView.as_view(...)` the receiver is the view name; otherwise the
                    // argument text itself, such as `views.index`, is looked up.
                    val viewCall = CallSiteParser.callSite(file, target)
                    val viewText = if (viewCall?.name == "as_view") {
                        viewCall.receiver
                    } else {
                        file.sourceText(target)
                    }.orEmpty()
                    // When the name traces through an import, the defining file and the imported
                    // name are known; otherwise only the last dotted segment is used, so
                    // `views.index` is looked up as `index`.
                    val importedViewRef = resolveImportedName(project, file, viewText)
                    val imported = importedViewRef?.second ?: viewText.substringAfterLast('.')
                    // definitionsByName counts functions and classes at any depth, methods
                    // included, so a common name can have several matches.
                    val matches = index.definitionsByName[imported].orEmpty()
                    // With an import, the one definition in the imported file is chosen; without
                    // one, the name must be unique in the project, and any ambiguity leaves view
                    // null.
                    val view = if (importedViewRef != null) {
                        matches.singleOrNull { it.first == importedViewRef.first }
                    } else {
                        matches.singleOrNull()
                    }
                    // Only class views get an action summary; function views rely on their
                    // decorators.
                    val summary = view?.takeIf { (_, node) -> node.type == "class_definition" }?.let { (viewFile, viewNode) ->
                        ActionResolver.summarize(project, viewFile, viewNode)
                    }
                    // An as_view dictionary such as {"get": "list", "post": "create"} gives [(GET,
                    // list), (POST, create)] and takes precedence; a non-literal key drops its
                    // entry and a non-literal value gives a null action. An empty dictionary still
                    // counts, yielding no methods rather than falling back to the view.
                    val methods = viewCall?.arguments?.firstOrNull()?.takeIf { it.type == "dictionary" }
                        ?.children()?.mapNotNull { entry ->
                            PythonAstScanner.resolveStringLiteral(file, entry.field("key"))
                                ?.uppercase()
                                ?.let { it to PythonAstScanner.resolveStringLiteral(file, entry.field("value")) }
                        }
                        ?: view?.let { (viewFile, viewNode) -> collectViewMethods(viewFile, viewNode, summary) }
                        ?: emptyList()
                    if (methods.isEmpty()) {
                        diagnostics += ApiDiagnostic(
                            "UNRESOLVED_METHOD",
                            "Django view methods need an api_view/require decorator or explicit class methods; omitted.",
                            file.evidenceOf(element)
                        )
                        continue
                    }

                    // The `name=` keyword becomes the namespaced route name, e.g. names [shop] and
                    // `cart` give `shop:cart`; it is null without a literal name.
                    val routeName = PythonAstScanner.resolveStringLiteral(
                        file,
                        CallSiteParser.keywordArgument(file, call, "name"),
                    )?.let { scanner.joinKey(names, it) }
                    // Schemas are resolved only for class views with a summary, once per route,
                    // and shared by all its methods.
                    val schema = summary?.let { view?.let { (viewFile, viewNode) -> resolveSerializerSchemas(project, viewFile, viewNode) } }
                    // Methods outside HttpMethods.methodNames, which as_view dictionary keys can
                    // produce, are dropped without a diagnostic.
                    methods.filter { it.first.lowercase() in HttpMethods.methodNames }.forEach { (method, action) ->
                        val runtimeNotes = summary?.warnings ?: emptyList()
                        // Path routes carry no mount; the summary's warnings go into each
                        // endpoint's notes.
                        addEndpoints(
                            diagnostics, endpoints, scanner, file, element, method, routePath,
                            routeName, view, schema, action, mount = null, runtimeNotes,
                        )
                    }
                }
            }
        }
    }

    /**
     * Extracts Django's `urlpatterns` assignments — including the
     * `urlpatterns + format_suffix_patterns([...])` form — from a module.
     */
    private companion object {
        /** The top-level `urlpatterns` assignments and augmented assignments of [file]. */
        fun urlpatternAssignments(file: DiscoveryContext): List<SyntaxNode> = file.tree.root.children().mapNotNull { child ->
            val node = if (child.type == "expression_statement") child.firstNamedChild() else child
            // Only top-level statements count, and the left side's text must be exactly
            // `urlpatterns`, so a multiple-target assignment is not picked up.
            node?.takeIf {
                (it.type == "assignment" || it.type == "augmented_assignment") &&
                    it.field("left")?.let { left -> file.sourceText(left) } == "urlpatterns"
            }
        }

        /** Collects Django URL-configuration elements from [file]'s `urlpatterns`, or null when they aren't literal. */
        fun collectUrlpatterns(file: DiscoveryContext): List<SyntaxNode>? {
            // result stays null until the first assignment is read, so a module with no assignment
            // gives null.
            var result: List<SyntaxNode>? = null
            for (assignment in urlpatternAssignments(file)) {
                // Any single non-literal assignment makes the whole result null.
                val right = assignment.field("right") ?: return null
                // The value built so far is passed as current, so a `urlpatterns` name on the
                // right side expands to it.
                val collected = collectFromNode(file, right, result ?: emptyList()) ?: return null
                // A plain assignment replaces the value and an augmented one appends. Example:
                // `urlpatterns = [a]`, `urlpatterns += [b]`, `urlpatterns = [c] + urlpatterns`
                // give [a, b] and then [c, a, b].
                result = when (assignment.type) {
                    "assignment" -> collected
                    else -> (result ?: emptyList()) + collected
                }
            }
            return result
        }

        /**
         * Returns the element nodes an expression stands for, or null for anything not statically
         * known; lists and tuples yield their direct elements without flattening nested lists.
         */
        private fun collectFromNode(file: DiscoveryContext, node: SyntaxNode, current: List<SyntaxNode>): List<SyntaxNode>? = when (node.type) {
            "list", "tuple" -> node.namedChildren().filterNot { it.isExtra }
            "binary_operator" -> {
                // Both sides must resolve for the operator to resolve; the operator itself isn't
                // checked.
                val left = node.field("left")?.let { collectFromNode(file, it, current) }
                val right = node.field("right")?.let { collectFromNode(file, it, current) }
                if (left != null && right != null) left + right else null
            }

            "attribute" -> if (file.sourceText(node).endsWith(".urls")) listOf(node) else null
            "identifier" -> if (file.sourceText(node) == "urlpatterns") current else null
            "call" -> {
                // Only format_suffix_patterns is looked through, to its first argument; any other
                // call gives null.
                val call = CallSiteParser.callSite(file, node)
                if (call?.name != "format_suffix_patterns") {
                    null
                } else {
                    call.arguments.firstOrNull()?.let { collectFromNode(file, it, current) }
                }
            }

            else -> null
        }
    }

    /** One HTTP endpoint's synthesized request/response JSON schemas and success status code. */
    private class EndpointSpec(
        /** JSON Schema of the request body, or null when the endpoint takes none. */
        val requestBodySchema: Map<String, Any>?,
        /** JSON Schema of the response body, or null for an empty response. */
        val responseBodySchema: Map<String, Any>?,
        /** Success HTTP status code, as a string (e.g. "201"). */
        val statusCode: String
    )

    /**
     * Index of the project's Python function and class definitions by name,
     * plus the set of files reached through `include`, built once per [scan].
     */
    private inner class RouteIndex(project: ProjectTree) {
        /** Every Python file in the project. */
        private val files: List<DiscoveryContext> =
            project.files.filter { it.source.path.endsWith(".py") }

        /** Every `function_definition`/`class_definition` node in [files], grouped by its name. */
        val definitionsByName: Map<String, List<Pair<DiscoveryContext, SyntaxNode>>> =
            files.flatMap { file ->
                file.tree.root.descendants()
                    .filter { it.type == "function_definition" || it.type == "class_definition" }
                    .mapNotNull { node ->
                        val name = node.field("name")?.let { file.sourceText(it) } ?: return@mapNotNull null
                        // Same-named definitions from all files and nesting levels end up in one
                        // list.
                        name to (file to node)
                    }
            }.groupBy({ it.first }, { it.second })

        /**
         * Every file that an `include` call in another file resolves to,
         * either as a module or as a router's file.
         */
        val includedFiles: Set<DiscoveryContext> =
            files.flatMap { file ->
                file.tree.root.descendants()
                    .mapNotNull { resolveInclude(file, it) }
                    .flatMap { include ->
                        buildList {
                            // A string target that resolves adds its module file.
                            resolveIncludedFile(project, file, include.first)?.let { add(it) }
                            // Router targets add the file where each router is defined. Every
                            // include call anywhere in a file counts, even outside urlpatterns,
                            // and a file that includes itself is not marked.
                            addAll(
                                resolveRouterList(file, include.first)
                                    .mapNotNull { resolveRouter(project, file, it)?.file },
                            )
                        }
                    }
                    .filter { it !== file }
            }.toHashSet()
    }
}
