/*
 * Finds FastAPI routes in Python sources and turns them into endpoint, websocket and diagnostic
 * records. scan makes three passes over the files that accepts admits. The first records router
 * and app assignments, keyed by file path and variable name. The second records include_router
 * calls as parent-to-child mounts between those keys. The third reads route decorators and expands
 * each route over every prefix reachable through the mounts. The router map and mount list from
 * the first two passes are the shared state that collectPrefixes and collectDependencies walk, so
 * the passes must run in this order. Unresolved pieces become diagnostics or endpoint notes.
 */
package com.altatix.apidoc.language.python

import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiMount
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.discover.CallSite
import apidoc.scan.FrameworkScanner
import apidoc.scan.HttpMethods
import apidoc.scan.ImportTable
import apidoc.scan.ParameterCollector
import apidoc.scan.ProjectTree
import apidoc.scan.PythonAstScanner
import apidoc.scan.DiscoveryContext
import apidoc.scan.SyntaxNode
import apidoc.scan.CallSiteParser
import apidoc.scan.CallSiteParser.joinPath
import apidoc.scan.CallSiteParser.keywordArgument
import apidoc.scan.ImportResolver.resolveImportedName
import apidoc.scan.unresolvedSchema

internal class FastApiAdapter : FrameworkScanner {

    override val framework: String = "fastapi"

    /**
     * A file qualifies only if its path ends in .py and an import or from-import statement
     * mentions fastapi as a whole word. A module that only uses a router imported from a local
     * module, without importing fastapi itself, is therefore never scanned.
     */
    override fun accepts(file: DiscoveryContext): Boolean {
        if (!file.source.path.endsWith(".py")) return false
        return file.tree.root.descendants()
            .filter { it.isImportStatement() }
            .any { node -> Regex("""\bfastapi\b""").containsMatchIn(file.sourceText(node)) }
    }

    override fun scan(project: ProjectTree): ApiScan {
        val diagnostics = mutableListOf<ApiDiagnostic>()
        val relevantFiles = project.files.filter { accepts(it) }
        // Keys are Router.key values, the file path plus the variable name. Because putIfAbsent is
        // used below, the first assignment to a variable in a file wins and later reassignments of
        // the same name are ignored.
        val routers = linkedMapOf<String, Router>()

        relevantFiles.forEach { file ->
            val imports = ImportTable.collectImports(file)
            file.tree.root.descendants()
                .filter { it.isRouterAssignment() }
                .forEach { assignment ->
                    val right = assignment.field("right") ?: return@forEach
                    val constructor = CallSiteParser.callSite(file, right) ?: return@forEach
                    val function = constructor.node.field("function") ?: return@forEach
                    val written = file.sourceText(function)
                    val resolved = imports.resolveName(written)
                    // A name imported from fastapi gives the class; otherwise the constructor's own name is used.
                    val className = resolved?.takeIf { it.substringBefore('.') == "fastapi" }
                        ?.substringAfterLast('.')
                        ?: constructor.name.takeIf { it in PY_ROUTER_TYPE_NAMES }
                    // className is null when neither branch matched, and null is not in the set. A
                    // resolved name such as fastapi.Depends gives Depends, which is also dropped
                    // here.
                    if (className !in PY_ROUTER_TYPE_NAMES) return@forEach
                    // A missing prefix keyword becomes an empty string. A prefix that
                    // resolveStringLiteral cannot turn into text stays null, and collectPrefixes
                    // then yields no paths for that router.
                    val prefix = keywordArgument(file, constructor, "prefix")
                    // isRouterAssignment already checked that the left side exists and is an
                    // identifier, so this non-null assertion holds.
                    val target = assignment.field("left")!!
                    val router = Router(
                        source = file,
                        name = file.sourceText(target),
                        prefix = if (prefix == null) "" else PythonAstScanner.resolveStringLiteral(file, prefix),
                        app = className == "FastAPI",
                        dependencies = keywordArgument(file, constructor, "dependencies"),
                        line = assignment.startLine,
                    )
                    routers.putIfAbsent(router.key, router)
                }
        }

        // Mounts are parsed only after every file's routers are known, because parseMount needs
        // the complete router map to decide whether the included child is a known router.
        val mounts = relevantFiles.flatMap { file ->
            file.tree.root.descendants()
                .mapNotNull { CallSiteParser.callSite(file, it) }
                .filter { it.isIncludeRouter() }
                .mapNotNull { site -> parseMount(file, routers, diagnostics, project, site) }
                .toList()
        }
        // The two-argument predicates are passed as function references; ParameterCollector
        // receives the schema lookup separately.
        val paramCollector = ParameterCollector(project, ::isPrimitiveType, ::isObjectType)
        val endpoints = mutableListOf<ApiEndpoint>()
        val sockets = mutableListOf<ApiSocket>()

        relevantFiles.forEach { file ->
            file.tree.root.descendants()
                .filter { it.isDecoratedDefinition() }
                .forEach { decorated ->
                    val definition = decorated.field("definition") ?: return@forEach
                    // Each decorator is handled on its own, so a function stacked with several
                    // route decorators yields one set of records per decorator.
                    decorated.children()
                        .filter { it.type == "decorator" }
                        .forEach { decorator ->
                            val expr = decorator.namedChildren().singleOrNull() ?: return@forEach
                            val call = CallSiteParser.callSite(file, expr) ?: return@forEach
                            // A plain verb name gives that single method. For api_route,
                            // methods=["POST", "Patch"] gives post and patch if both appear in
                            // HttpMethods.methodNames. Entries that do not resolve or are not
                            // known names are dropped, and an empty or missing list falls back to
                            // get.
                            val methods = when {
                                call.name in HttpMethods.methodNames -> listOf(call.name)
                                call.name == "api_route" -> {
                                    val methodsArg =
                                        keywordArgument(file, call, "methods")
                                    // children() returns every child of the argument node; those
                                    // that resolveStringLiteral does not resolve are dropped by
                                    // mapNotNull below.
                                    val methodNodes = methodsArg?.children()
                                    if (methodsArg == null || methodNodes == null) {
                                        listOf("get")
                                    } else {
                                        methodNodes
                                            .mapNotNull { PythonAstScanner.resolveStringLiteral(file, it) }
                                            .map(String::lowercase)
                                            .filter { it in HttpMethods.methodNames }
                                            .ifEmpty { listOf("get") }
                                    }
                                }
                                // An empty method list means websocket routes never reach the
                                // endpoint loop at the end; they leave through the socket branch
                                // instead.
                                call.name in PY_WEBSOCKET_CALL_NAMES -> emptyList()
                                else -> return@forEach
                            }
                            // Only decorators called on a receiver, such as router.get, are kept;
                            // a bare get(...) decorator has no router to attach to.
                            val variable = call.receiver ?: return@forEach
                            // The route path is the first positional argument or the path keyword.
                            // It is null when it is not a resolvable literal, which is reported
                            // just below.
                            val routePath = PythonAstScanner.resolveStringLiteral(
                                file,
                                PythonAstScanner.findArgument(file, call, 0, "path"),
                            )
                            // Resolving through imports lets a router defined in one file and
                            // decorated in another match the same key in routers.
                            val receiver = routerKey(project, file, variable)
                            val mountedPrefixes =
                                receiver?.let { collectPrefixes(routers, mounts, it) }.orEmpty()
                            val receiverRouter = receiver?.let(routers::get)
                            // A router that no include_router call mounts falls back to its own prefix.
                            val unmountedRouter = mountedPrefixes.isEmpty() &&
                                receiverRouter != null &&
                                !receiverRouter.app &&
                                receiverRouter.prefix != null &&
                                mounts.none { it.child == receiver }
                            // Example: an APIRouter(prefix="/items") that no include_router call
                            // mounts gets the prefix list ["/items"] and a note below. A router
                            // that is mounted, but whose parent prefix cannot be resolved, still
                            // has a mount entry, so it is not unmounted and ends with no prefixes.
                            val prefixes = when {
                                mountedPrefixes.isNotEmpty() -> mountedPrefixes
                                unmountedRouter ->
                                    listOf(routers.getValue(receiver).prefix!!)
                                else -> mountedPrefixes
                            }
                            // An unresolved path or an empty prefix list drops the whole
                            // decorator; this return leaves the decorator loop.
                            if (routePath == null || prefixes.isEmpty()) {
                                diagnostics += ApiDiagnostic(
                                    "UNRESOLVED_ROUTE",
                                    "FastAPI path or router mount could not be resolved for $variable; omitted.",
                                    file.evidenceOf(decorator),
                                )
                                return@forEach
                            }

                            // Each distinct prefix produces its own path, endpoints or socket.
                            // Inside this loop, return@forEach skips only the current prefix.
                            prefixes.distinct().forEach { prefix ->
                            val fullPath = joinPath(listOf(prefix, routePath))
                            // A path that HttpMethods.isPlainPath rejects is reported and skipped
                            // for this prefix only.
                            if (!HttpMethods.isPlainPath(fullPath)) {
                                diagnostics += ApiDiagnostic(
                                    "UNSUPPORTED_PATH",
                                    "FastAPI path converters need review: $fullPath",
                                    file.evidenceOf(decorator),
                                )
                                return@forEach
                            }
                            // The set of names captured by pathParamRegex is used both to classify
                            // dependency and function parameters and to add any path parameter
                            // left unbound.
                            val pathParameters =
                                HttpMethods.pathParamRegex.findAll(fullPath).map { it.groupValues[1] }.toSet()
                            val ownerDependencies = receiver
                                ?.let { collectDependencies(routers, mounts, it) }.orEmpty()
                            // Dependencies are ordered as inherited app and router dependencies
                            // first, then the decorator's dependencies keyword, then those found
                            // on the function itself.
                            val dependencies = ownerDependencies.flatMap { (owner, node, ownerKind) ->
                                paramCollector.collectDependencies(
                                    owner,
                                    node,
                                    ownerKind,
                                    pathParameters,
                                )
                            } + paramCollector.collectDependencies(
                                file,
                                keywordArgument(file, call, "dependencies"),
                                "route",
                                pathParameters,
                            ) + paramCollector.collectRouteDependencies(file, definition, pathParameters).first
                            // The mount records the receiver router's definition site, together
                            // with the specific full prefix this copy of the route uses.
                            val mount = receiver?.let(routers::get)?.let { router ->
                                ApiMount(
                                    name = router.name,
                                    kind = if (router.app) "app" else "router",
                                    file = router.source.source.path,
                                    line = router.line,
                                    prefix = prefix,
                                )
                            }
                            // Websocket routes record only path, sources, dependencies and mount;
                            // no parameters, body or response are collected for them.
                            if (call.name in PY_WEBSOCKET_CALL_NAMES) {
                                sockets += ApiSocket(
                                    fullPath,
                                    file.evidenceOf(decorator),
                                    framework,
                                    file.evidenceOf(definition),
                                    dependencies,
                                    mount,
                                )
                                return@forEach
                            }
                            // All of this state is rebuilt for every prefix, so records for
                            // different prefixes do not share notes or bodies.
                            val parameters = mutableListOf<ApiParameter>()
                            var body: Map<String, Any?>? = null
                            var required: Boolean? = null
                            var bodyCount = 0
                            // The error-response note is always present, because error responses
                            // are never resolved here.
                            val reason = mutableListOf("Error responses are not resolved")
                            if (unmountedRouter) {
                                reason += "Router $variable is not mounted on an app in this folder; its path is relative to where it is mounted"
                            }
                            // Type names are resolved relative to the current file; isPrimitive
                            // and isObject wrap the companion predicates with this lookup.
                            val schemaFor: (String) -> Map<String, Any?> =
                                { name -> project.resolve(name, file.source.path) }
                            val isPrimitive: (String) -> Boolean =
                                { isPrimitiveType(schemaFor, it) }
                            val isObject: (String) -> Boolean =
                                { isObjectType(schemaFor, it) }
                            val parameterNodes = definition.field("parameters")?.children().orEmpty()
                            // FastApiBinding.bind classifies each parameter of the function; a
                            // null result skips it entirely.
                            parameterNodes.forEach { parameter ->
                                val binding =
                                    FastApiBinding.bind(file, parameter, pathParameters, isPrimitive, isObject)
                                        ?: return@forEach
                                when (binding) {
                                    is FastApiBinding.Field -> parameters += ApiParameter(
                                        binding.name,
                                        binding.location,
                                        binding.required,
                                        schemaFor(binding.type),
                                    )

                                    is FastApiBinding.Body -> {
                                        // Only a single body parameter has a schema of its own.
                                        body = if (++bodyCount == 1) {
                                            schemaFor(binding.type)
                                        } else {
                                            unresolvedSchema("Multiple body parameters need an enclosing object schema")
                                        }
                                        // required stays null when there is no body parameter.
                                        // Otherwise it is true if any body parameter is required;
                                        // for example, false then true gives true.
                                        required = (required == true) || binding.required
                                    }

                                    FastApiBinding.Ignored -> Unit
                                    is FastApiBinding.Dependency -> Unit
                                    is FastApiBinding.Form -> reason += "Form field or upload ${binding.name} is not described"
                                    is FastApiBinding.Unknown -> reason += "Binding of parameter ${binding.name} is unresolved"
                                }
                            }
                            // Parameters read by dependencies, including nested ones, are added
                            // unless an explicit parameter already has the same name and location,
                            // so the function's own declaration wins.
                            dependencies
                                .flatMap { collectParameters(it) }
                                .forEach { dependencyParameter ->
                                    if (parameters.none {
                                            it.name == dependencyParameter.name && it.location == dependencyParameter.location
                                        }
                                    ) {
                                        parameters += dependencyParameter
                                    }
                                }
                            // Every external or unresolved dependency anywhere in the tree adds a
                            // note. Repeated notes collapse through reason.distinct() when the
                            // endpoint is built.
                            dependencies
                                .flatMap { flattenDependencies(it) }
                                .filter { it.kind == "external" || it.kind == "unresolved" }
                                .forEach { dependency ->
                                    reason += "Dependency ${dependency.name} is not resolved: what it reads from the request (a header, a token) is not listed"
                                }
                            // Any path placeholder not bound as a path parameter is still listed
                            // as required with an unresolved schema, so every placeholder appears
                            // in the output.
                            pathParameters
                                .filterNot { name -> parameters.any { it.name == name && it.location == "path" } }
                                .forEach { name ->
                                    parameters += ApiParameter(
                                        name,
                                        "path",
                                        true,
                                        unresolvedSchema("Path parameter type is unresolved"),
                                    )
                                }
                            // The response_model keyword takes precedence over the function's
                            // return annotation.
                            val responseArgument =
                                keywordArgument(file, call, "response_model")
                                    ?: definition.field("return_type")
                            val response =
                                responseArgument?.let { project.resolve(file.sourceText(it), file.source.path) }
                            val statusArgument = keywordArgument(file, call, "status_code")
                            // With no status_code argument the status is "200". A literal 201
                            // stays "201", status.HTTP_404_NOT_FOUND gives "404", and anything
                            // else gives null plus a note.
                            val statusCode =
                                if (statusArgument == null) "200" else statusCodeOf(file.sourceText(statusArgument))
                            if (response == null) reason += "Response schema is unresolved"
                            if (statusCode == null) reason += "Response status is unresolved"
                            // Only the presence of response_class is checked; its value is never
                            // read.
                            if (call.arguments.any { argument ->
                                    argument.type == "keyword_argument" &&
                                        argument.field("name")?.let(file::sourceText) == "response_class"
                                }
                            ) {
                                reason += "Custom response media type needs review"
                            }
                            // The summary keyword comes first, then description, then the first
                            // paragraph of the function's docstring.
                            val summary = PythonAstScanner.resolveStringLiteral(
                                file,
                                keywordArgument(file, call, "summary"),
                            ) ?: PythonAstScanner.resolveStringLiteral(
                                file,
                                keywordArgument(file, call, "description"),
                            ) ?: docstringOf(file, definition)
                            // One endpoint is produced per method. The id combines file path,
                            // decorator line, method and full path, so the same decorator under
                            // two prefixes gives two distinct ids.
                            methods.forEach { method ->
                                endpoints += ApiEndpoint(
                                    id = "${file.source.path}:${decorator.startLine}:$method:$fullPath",
                                    method = method.uppercase(),
                                    path = fullPath,
                                    framework = framework,
                                    source = file.evidenceOf(decorator),
                                    parameters = parameters,
                                    requestBody = body,
                                    response = response,
                                    statusCode = statusCode,
                                    summary = summary,
                                    notes = reason.distinct(),
                                    requestBodyRequired = required,
                                    sourceSnippet = file.sourceText(decorated),
                                    dependencies = dependencies,
                                    mount = mount,
                                    functionSource = file.evidenceOf(definition),
                                )
                            }
                            }
                        }
                }
        }

        return ApiScan(endpoints, diagnostics, sockets)
    }

    /** Resolves a receiver written in one file to the router object it names, across file boundaries. */
    private fun routerKey(project: ProjectTree, file: DiscoveryContext, name: String): String? {
        // The key is rebuilt in the same path:name form as Router.key, from the defining file and
        // the second element returned by resolveImportedName, so it can index routers.
        val target = resolveImportedName(project, file, name) ?: return null
        return "${target.first.source.path}:${target.second}"
    }

    private fun collectPrefixes(
        routers: Map<String, Router>,
        mounts: List<Mount>,
        child: String,
        visited: Set<String> = emptySet(),
    ): List<String> {
        // visited stops cycles in the mount graph, and the size check caps the recursion at 32
        // levels.
        if (child in visited || visited.size >= 32) return emptyList()
        val router = routers[child] ?: return emptyList()
        // A router whose own prefix is null yields no paths at all, even when it is mounted.
        val own = router.prefix ?: return emptyList()
        // An app ends the recursion with its own prefix; mounts whose child is an app are never
        // followed.
        if (router.app) return listOf(own)
        // Mounts with an unresolved prefix are skipped. Grouping by parent computes each parent's
        // prefixes once, even when the child is included several times.
        val parents = mounts.filter { it.child == child && it.prefix != null }.groupBy { it.parent }
        // Example: an app with prefix "" includes items with prefix="/v1", and items has prefix
        // "/items". The result is joinPath(["", "/v1", "/items"]). Including items again with a
        // second prefix adds a second path.
        return parents.flatMap { (parent, entries) ->
            val parentPrefixes = collectPrefixes(routers, mounts, parent, visited + child)
            entries.flatMap { entry ->
                parentPrefixes.map { parentPrefix ->
                    joinPath(listOf(parentPrefix, entry.prefix!!, own))
                }
            }
        }.distinct()
    }

    /**
     * Collects the dependencies declared on a router, on the include_router calls that mount it and on its
     * parents up to the app.
     */
    private fun collectDependencies(
        routers: Map<String, Router>,
        mounts: List<Mount>,
        child: String,
        visited: Set<String> = emptySet(),
    ): List<Triple<DiscoveryContext, SyntaxNode, String>> {
        if (child in visited || visited.size >= 32) return emptyList()
        val router = routers[child] ?: return emptyList()
        val own = listOfNotNull(router.dependencies?.let { Triple(router.source, it, if (router.app) "app" else "router") })
        if (router.app) return own
        // Unlike collectPrefixes, mounts are followed here even when their prefix is unresolved.
        val parents = mounts.filter { it.child == child }.groupBy { it.parent }
        val inherited = parents.flatMap { (parent, entries) ->
            collectDependencies(routers, mounts, parent, visited + child) +
                entries.mapNotNull { entry ->
                    entry.dependencies?.let { Triple(entry.source, it, "router") }
                }
        }
        // Inherited entries come first, so outer dependencies precede the router's own.
        // Deduplicating by node counts a dependencies list reached through several mount paths
        // only once.
        return (inherited + own).distinctBy { it.second }
    }

    private fun parseMount(
        file: DiscoveryContext,
        routers: Map<String, Router>,
        diagnostics: MutableList<ApiDiagnostic>,
        project: ProjectTree,
        site: CallSite,
    ): Mount? {
        // The parent key need not name a known router; only the child is checked against routers.
        val receiver = site.receiver ?: return null
        val parent = routerKey(project, file, receiver) ?: return null
        // The included router is the first positional argument or the router keyword. A call with
        // neither is ignored without a diagnostic.
        val routerArgument = PythonAstScanner.findArgument(file, site, 0, "router") ?: return null
        val includedVariable = file.sourceText(routerArgument)
        val child = routerKey(project, file, includedVariable)
        val prefix = keywordArgument(file, site, "prefix")
        // A mount prefix follows the same rule as a router prefix: a missing prefix is an empty
        // string and an unresolvable one is null.
        if (child != null && child in routers) {
            return Mount(
                parent = parent,
                child = child,
                prefix = if (prefix == null) "" else PythonAstScanner.resolveStringLiteral(file, prefix),
                dependencies = keywordArgument(file, site, "dependencies"),
                source = file,
            )
        }
        diagnostics += ApiDiagnostic(
            "IMPORTED_ROUTER",
            "Router $includedVariable could not be resolved from local imports; its endpoints may be missing.",
            file.evidenceOf(site.node),
        )
        return null
    }

    private fun SyntaxNode.isImportStatement(): Boolean =
        type == "import_from_statement" || type == "import_statement"

    private fun SyntaxNode.isRouterAssignment(): Boolean =
        type == "assignment" && field("left")?.type == "identifier"

    private fun CallSite.isIncludeRouter(): Boolean = name == "include_router"

    private fun SyntaxNode.isDecoratedDefinition(): Boolean = type == "decorated_definition"

    /**
     * The four names are the JSON Schema scalar types; anything else, including an unresolved
     * schema without them, is not primitive.
     */
    private fun isPrimitiveType(schemaFor: (String) -> Map<String, Any?>, name: String): Boolean =
        schemaFor(name)["type"] in setOf("string", "integer", "number", "boolean")

    private fun isObjectType(schemaFor: (String) -> Map<String, Any?>, name: String): Boolean =
        schemaFor(name)["type"] == "object"

    private companion object {
        val PY_ROUTER_TYPE_NAMES = setOf("FastAPI", "APIRouter")
        val PY_WEBSOCKET_CALL_NAMES = setOf("websocket", "websocket_route")
        /**
         * Matches HTTP_ and three digits at the start or after a dot, followed by an underscore or
         * the end. status.HTTP_201_CREATED gives 201, while HTTP_2010 does not match.
         */
        val PY_STATUS_CODE_PATTERN = Regex("""(?:^|\.)HTTP_([1-5][0-9]{2})(?:_|$)""")
        /**
         * A newline, optional spaces or tabs, and another newline separate docstring paragraphs.
         */
        val PY_BLANK_LINE = Regex("\n[ \t]*\n")

        /**
         * Gathers the dependency's own reads, then recurses depth-first into its nested
         * dependencies.
         */
        fun collectParameters(dependency: ApiDependency): List<ApiParameter> =
            dependency.reads + dependency.dependencies.flatMap { collectParameters(it) }

        fun flattenDependencies(dependency: ApiDependency): List<ApiDependency> =
            listOf(dependency) + dependency.dependencies.flatMap { flattenDependencies(it) }

        fun statusCodeOf(value: String): String? {
            // matches requires the whole string, so "201" passes while "2010" or "201 " fall
            // through to the constant pattern.
            val numeric = value.takeIf { it.matches(Regex("[1-5][0-9]{2}")) }
            if (numeric != null) return numeric
            // Status constants such as status.HTTP_201_CREATED carry the code in their name.
            return PY_STATUS_CODE_PATTERN.find(value)?.groupValues?.get(1)
        }

        /** The docstring's first paragraph, joined into one line. */
        fun docstringOf(file: DiscoveryContext, node: SyntaxNode): String? {
            val body = node.field("body") ?: return null
            // Nodes flagged isExtra are skipped, so only the first real statement of the body can
            // be the docstring.
            val first = body.children().firstOrNull { !it.isExtra } ?: return null
            val expression = (if (first.type == "expression_statement") {
                first.firstNamedChild()
            } else {
                first
            }) ?: return null
            if (expression.type != "string") return null
            val content = expression.childOfType("string_content") ?: return null
            val raw = file.sourceText(content)
            // trimIndent removes indentation shared by all lines. For """Get\n    item.\n\n
            // More""" the first paragraph becomes "Get item." and an empty docstring gives null.
            val cleaned = raw.trimIndent().trim()
            return cleaned.split(PY_BLANK_LINE).first().lines()
                .joinToString(" ") { line -> line.trim() }
                .ifBlank { null }
        }
    }
}
