/*
 * Turns Go source files that use net/http, gin, echo, chi, fiber, gRPC, Connect or gqlgen into
 * ApiEndpoint records and diagnostics. scan passes each accepted file to extractFile. extractFile
 * first maps import aliases to framework names. It then walks every call site and traces the
 * call's receiver to a Router (framework, path prefix, caller-prefix flag) through resolveRouter.
 * resolveRouter recurses through Group, With and Route mounts and through function parameters.
 * Request and response types come from the handler body and are resolved through ProjectTree.
 * Separate passes after the route loop add gRPC/Connect service methods and gqlgen handler mounts.
 */
package com.altatix.apidoc.language.go

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiScan
import apidoc.scan.CallSiteParser
import apidoc.scan.DiscoveryContext
import apidoc.scan.FrameworkScanner
import apidoc.scan.HttpMethods
import apidoc.scan.ProjectTree
import apidoc.scan.SyntaxNode

class GoAdapter : FrameworkScanner {
    override val framework = "go"

    /**
     * True only for a .go file with at least one import_spec whose path matches a listed package;
     * an import_spec with no path field counts as a non-match.
     */
    override fun accepts(context: DiscoveryContext): Boolean =
        context.source.path.endsWith(".go") && context.tree.root.descendants().any {
            it.type == "import_spec" &&
                context.stringValue(it.field("path") ?: return@any false)?.let { path ->
                    path == "net/http" ||
                        path == "github.com/gin-gonic/gin" ||
                        path.startsWith("github.com/labstack/echo/") ||
                        path.startsWith("github.com/go-chi/chi") ||
                        path.startsWith("github.com/gofiber/fiber") ||
                        path == "google.golang.org/grpc" ||
                        path.startsWith("connectrpc.com/connect") ||
                        path.startsWith("github.com/bufbuild/connect-go") ||
                        path.startsWith("github.com/99designs/gqlgen")
                } == true
        }

    /**
     * accepts is handed to scanFiles as the file test, and the shared project is passed on so that
     * type names can be resolved across files.
     */
    override fun scan(project: ProjectTree): ApiScan = project.scanFiles(::accepts) { context ->
        extractFile(context, project)
    }

    private fun extractFile(context: DiscoveryContext, project: ProjectTree): ApiScan {
        // Maps import alias to framework name, e.g. gin-gonic/gin → "gin" to "gin"; toMap keeps
        // the last entry when two imports share an alias.
        val imports = context.tree.root.descendants().filter(::isImportSpec).mapNotNull { resolveImport(context, it) }.toMap()
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // toList materialises the call sites before the loop, so the tree is walked once per file.
        for (call in context.tree.root.descendants().mapNotNull { CallSiteParser.callSite(context, it) }.toList()) {
            val receiver = call.receiver ?: continue
            // A package-level http.HandleFunc or http.Handle gets an unprefixed net/http router
            // directly; any other call whose receiver can't be traced to a router is skipped.
            val router = if (imports[receiver] == "net/http" && call.name in setOf("HandleFunc", "Handle")) Router("net/http", "") else resolveRouter(context, imports, receiver, call.node, emptySet()) ?: continue
            var method = call.name.uppercase()
            var path = call.arguments.firstOrNull()?.let(context::stringValue)
            if (router.framework == "net/http") {
                // On a net/http router only Handle and HandleFunc register routes; ServeMux calls
                // such as ServeHTTP fall through here.
                if (call.name !in setOf("Handle", "HandleFunc")) continue
                // net/http patterns carry the method as "METHOD /path"
                method = path?.substringBefore(' ').orEmpty()
                // "GET /users/{id}" gives method "GET" and path "/users/{id}"; a bare "/users"
                // gives method "/users" and an empty path, so the check below reports it.
                path = path?.substringAfter(' ', "")
                if (method.lowercase() in HttpMethods.methodNames && !path.isNullOrEmpty()) Unit else {
                    diagnostics += ApiDiagnostic("UNRESOLVED_METHOD", "net/http patterns need an explicit HTTP method; handler-level dispatch is not inferred.", context.evidenceOf(call.node))
                    continue
                }
            } else if (call.name in setOf("Method", "MethodFunc")) {
                // chi-style Method("GET", "/x", h) takes the verb from the first argument and the
                // path from the second; the verb is not checked against HttpMethods here.
                method = call.arguments.firstOrNull()?.let(context::stringValue).orEmpty()
                path = call.arguments.getOrNull(1)?.let(context::stringValue)
            } else if (call.name.lowercase() !in HttpMethods.methodNames) continue
            // path is null when the path argument is missing or stringValue can't read it as a
            // constant string.
            val rawPath = path ?: run {
                diagnostics += ApiDiagnostic("DYNAMIC_ROUTE", "Go route path is dynamic; omitted.", context.evidenceOf(call.node))
                continue
            }
            // The router's prefix is joined before parameters are converted, so group prefixes and
            // route paths get the same treatment.
            val fullPath = CallSiteParser.convertPathParams(CallSiteParser.joinPath(listOf(router.prefix, rawPath)))
            // Paths that HttpMethods.isPlainPath rejects are reported rather than emitted.
            if (!HttpMethods.isPlainPath(fullPath)) {
                diagnostics += ApiDiagnostic("UNSUPPORTED_PATH", "Go wildcard or constrained path needs review: $fullPath", context.evidenceOf(call.node))
                continue
            }
            // The note flags routes registered on a router parameter whose mount point
            // resolveRouter could not find.
            val endpoint = CallSiteParser.buildEndpoint(context, call.node, router.framework, method, fullPath, if (router.callerPrefix) listOf("Router parameter may be mounted under an unresolved caller prefix") else emptyList())
            // The handler is the last argument when it is an inline func literal; otherwise it is
            // a top-level function_declaration whose name text equals that argument's text.
            val handler = call.arguments.lastOrNull().takeIf { it?.type == "func_literal" } ?: context.tree.root.namedChildren().firstOrNull { it.type == "function_declaration" && it.field("name")?.let(context::sourceText) == call.arguments.lastOrNull()?.let(context::sourceText) }
            val handlerCalls = handler?.descendants()?.mapNotNull { CallSiteParser.callSite(context, it) }?.toList().orEmpty()
            // singleOrNull drops response details when the handler has zero or several JSON calls.
            val json = handlerCalls.filter { it.name == "JSON" }.singleOrNull()
            // Only a composite literal counts, e.g. c.JSON(http.StatusOK, User{...}) yields
            // "User".
            val responseTypeName = json?.arguments?.getOrNull(1)?.takeIf { it.type == "composite_literal" }?.field("type")?.let(context::sourceText)
            val rawStatus = json?.arguments?.firstOrNull()?.let(context::sourceText)
            // A literal such as 201 is kept as is; http.StatusCreated is cut to "StatusCreated"
            // and looked up as "201"; any other form leaves the status null.
            val statusCode = rawStatus?.takeIf { it.matches(Regex("[1-5][0-9]{2}")) } ?: rawStatus?.substringAfterLast('.')?.let(statusCodes::get)
            val bound = handlerCalls.filter { it.name in setOf("BindJSON", "ShouldBindJSON", "BodyParser") }.singleOrNull()
            // c.ShouldBindJSON(&req) yields "req"; the & is stripped so the name can be matched to
            // its declaration.
            val variable = bound?.arguments?.firstOrNull()?.let(context::sourceText)?.removePrefix("&")
            // Only a var_spec inside the handler supplies the type, so req := Foo{} gives no
            // request body.
            val requestType = handler?.descendants()?.firstOrNull { it.type == "var_spec" && it.field("name")?.let(context::sourceText) == variable }?.field("type")?.let(context::sourceText)
            endpoints += endpoint.copy(requestBody = requestType?.let { project.resolve(it, context.source.path) }, response = responseTypeName?.let { project.resolve(it, context.source.path) }, statusCode = statusCode)
        }
        // The gRPC/Connect pass runs once per file, after route calls, when either framework was
        // imported.
        if ("grpc" in imports.values || "connectrpc" in imports.values) endpoints += collectGrpcEndpoints(context, project, "connectrpc" in imports.values)
        if ("gqlgen" in imports.values) endpoints += collectGqlgenEndpoints(context)
        return ApiScan(endpoints, diagnostics)
    }

    /**
     * Works in two passes. The first maps each struct embedding an Unimplemented…Server type to a
     * service name. The second keeps exported methods shaped like (ctx …Context, req) (…, error)
     * as POST endpoints at /Service/Method.
     */
    private fun collectGrpcEndpoints(context: DiscoveryContext, project: ProjectTree, connect: Boolean): List<ApiEndpoint> {
        val endpoints = mutableListOf<ApiEndpoint>()
        val serviceByStruct = linkedMapOf<String, String>()

        for (decl in context.tree.root.namedChildren().filter { it.type == "type_declaration" }) {
            for (spec in decl.namedChildren().filter { it.type == "type_spec" }) {
                val structName = spec.field("name")?.let(context::sourceText) ?: continue
                val struct = spec.field("type")?.takeIf { it.type == "struct_type" } ?: continue
                // The embedded UnimplementedXxxServer field names the service
                val embedded = struct.descendants().filter(::isFieldDeclaration).map(context::sourceText)
                    .firstOrNull { "Unimplemented" in it && it.endsWith("Server") }
                if (embedded != null) {
                    val serviceName = embedded
                        .substringAfterLast('.')
                        .removePrefix("Unimplemented")
                        .removeSuffix("Server")
                    if (serviceName.isNotEmpty()) serviceByStruct[structName] = serviceName
                }
            }
        }

        for (method in context.tree.root.namedChildren().filter { it.type == "method_declaration" }) {
            val methodName = method.field("name")?.let(context::sourceText) ?: continue
            // Only exported (capitalised) methods can be RPC handlers.
            if (methodName.firstOrNull()?.isUpperCase() != true) continue
            val receiverField = method.field("receiver")
            // For a receiver (s *server) this is "server", the first type identifier in the
            // receiver list.
            val receiverName = receiverField?.descendants()
                ?.firstOrNull { it.type == "type_identifier" }
                ?.let(context::sourceText) ?: continue
            val parameters = method.field("parameters")?.namedChildren().orEmpty()
                .filter { it.type == "parameter_declaration" }
            // Counts parameter declarations, not names: (ctx context.Context, req *pb.X) is two,
            // and (a, b int) is one.
            if (parameters.size != 2) continue
            val contextType = parameters[0].field("type")?.let(context::sourceText).orEmpty()
            if (!contextType.endsWith("Context")) continue
            val requestType = parameters[1].field("type")?.let(context::sourceText).orEmpty()
            val resultText = method.field("result")?.let(context::sourceText).orEmpty()
            if (!resultText.contains("error")) continue

            // Connect handlers take *connect.Request[pb.HelloRequest]; this marker is what tells
            // them apart from plain gRPC methods.
            val isConnect = connect && requestType.contains("Request[")
            // Plain gRPC methods are kept only on structs found in the first pass; Connect
            // handlers need no embedded struct.
            if (!isConnect && !serviceByStruct.containsKey(receiverName)) continue
            // Without an embedded service, GreeterServer or GreeterHandler falls back to
            // "Greeter".
            val serviceName = serviceByStruct[receiverName] ?: receiverName.removeSuffix("Server").removeSuffix("Handler")
            val framework = if (isConnect) "connectrpc" else "grpc"
            val actualRequestType = if (isConnect) requestType.substringAfter("Request[").substringBefore("]").removePrefix("*")
                else requestType.removePrefix("*")
            val actualResponseType = if (isConnect && resultText.contains("Response[")) {
                resultText.substringAfter("Response[").substringBefore("]").removePrefix("*")
            } else {
                // A gRPC result "(*pb.HelloReply, error)" yields "pb.HelloReply".
                resultText.removeSurrounding("(", ")").substringBefore(',').trim().removePrefix("*")
            }
            // E.g. SayHello on Greeter becomes POST /Greeter/SayHello.
            val endpoint = CallSiteParser.buildEndpoint(
                context,
                method,
                framework,
                "POST",
                "/$serviceName/$methodName",
            )
            endpoints += endpoint.copy(
                requestBody = actualRequestType.takeIf { it.isNotEmpty() }?.let { project.resolve(it, context.source.path) },
                response = actualResponseType.takeIf { it.isNotEmpty() }?.let { project.resolve(it, context.source.path) },
                statusCode = "200",
            )
        }
        return endpoints
    }

    /**
     * Collects variables assigned from NewDefaultServer( or handler.New(, then emits POST
     * endpoints for Handle, Post, POST or All calls whose second argument mentions one of them.
     */
    private fun collectGqlgenEndpoints(context: DiscoveryContext): List<ApiEndpoint> {
        val endpoints = mutableListOf<ApiEndpoint>()
        val handlerNames = linkedSetOf<String>()
        for (declaration in context.tree.root.descendants().filter(::isVarDeclaration)) {
            val valueNode = declaration.field("right") ?: declaration.field("value")
            val valueText = valueNode?.let(context::sourceText).orEmpty()
            if ("NewDefaultServer(" in valueText || "handler.New(" in valueText) {
                val nameNode = declaration.field("left") ?: declaration.field("name")
                nameNode?.let(context::sourceText)?.let { handlerNames += it }
            }
        }
        for (call in context.tree.root.descendants().mapNotNull { CallSiteParser.callSite(context, it) }) {
            if (call.name !in setOf("Handle", "Post", "POST", "All")) continue
            val path = call.arguments.firstOrNull()?.let(context::stringValue) ?: continue
            val handler = call.arguments.getOrNull(1)?.let(context::sourceText).orEmpty()
            // Substring matching accepts wrapped handlers, e.g. handler name "srv" matches
            // "gin.WrapH(srv)".
            if (handlerNames.none { it == handler || it in handler }) continue
            endpoints += CallSiteParser.buildEndpoint(
                context,
                call.node,
                "gqlgen",
                "POST",
                CallSiteParser.convertPathParams(path),
            ).copy(statusCode = "200")
        }
        return endpoints
    }

    /**
     * Returns the nearest enclosing function_declaration or func_literal, or null for nodes
     * outside both.
     */
    private fun findFunctionNode(node: SyntaxNode): SyntaxNode? =
        generateSequence(node.parent) { it.parent }.firstOrNull { it.type == "function_declaration" || it.type == "func_literal" }

    /**
     * Two top-level nodes both yield null and so count as the same function.
     */
    private fun sameFunction(node: SyntaxNode, candidate: SyntaxNode): Boolean = findFunctionNode(candidate) == findFunctionNode(node)

    /**
     * Source order is judged by start byte, so only declarations textually before the use are
     * candidates.
     */
    private fun isDeclaredBefore(node: SyntaxNode, candidate: SyntaxNode): Boolean =
        isVarDeclaration(candidate) && candidate.startByte < node.startByte

    // Follows the receiver back to where the router was created, mounted or passed in
    private fun resolveRouter(
        context: DiscoveryContext,
        imports: Map<String, String>,
        receiver: String,
        node: SyntaxNode,
        visiting: Set<String>,
    ): Router? {
        // Keying on receiver plus byte offset stops cycles, and the 32-entry cap bounds the depth
        // of nested mounts.
        val key = "$receiver@${node.startByte}"
        if (key in visiting || visiting.size > 32) return null
        // Receivers outside any function are searched in the whole tree.
        val functionNode = findFunctionNode(node) ?: context.tree.root
        // Takes the last matching declaration before the use; a multi-name left side like "r, err"
        // never equals a single receiver.
        val declaration = functionNode.descendants()
            .filter { isDeclaredBefore(node, it) && sameFunction(node, it) }
            .lastOrNull { (it.field("left") ?: it.field("name"))?.let(context::sourceText) == receiver }
        val rawValue = declaration?.field("right") ?: declaration?.field("value")
        // Only a single right-hand value is followed; a multi-value list gives null.
        val value = if (rawValue?.type == "expression_list") rawValue.namedChildren().singleOrNull() else rawValue
        val creator = value?.let { CallSiteParser.callSite(context, it) }
        if (creator != null) {
            val framework = creator.receiver?.let(imports::get)
            // Constructors such as gin.Default(), chi.NewRouter() or http.NewServeMux() start an
            // unprefixed router of that framework.
            if (framework != null && creator.name in setOf("New", "Default", "NewRouter", "NewServeMux") &&
                framework in setOf("net/http", "gin", "echo", "chi", "fiber")
            ) return Router(framework, "")
            // With keeps the parent prefix; Group joins its first argument, so api :=
            // r.Group("/api"); v1 := api.Group("/v1") joins "/api" and "/v1".
            if (creator.name in setOf("Group", "With")) {
                val parent = creator.receiver ?: return null
                val base = resolveRouter(context, imports, parent, creator.node, visiting + key) ?: return null
                if (creator.name == "With") return base
                val prefix = creator.arguments.firstOrNull()?.let(context::stringValue) ?: return null
                return base.copy(prefix = CallSiteParser.joinPath(listOf(base.prefix, prefix)))
            }
        }

        val parameters = functionNode.field("parameters")?.namedChildren().orEmpty()
        val parameter = parameters.firstOrNull { param ->
            param.childrenByField("name").any { context.sourceText(it) == receiver }
        }
        // For a parameter r chi.Router or *echo.Group, the type is cut to its package qualifier
        // ("chi", "echo") and looked up as an import alias.
        val typeName = parameter?.field("type")?.let(context::sourceText).orEmpty().removePrefix("*").substringBefore('.')
        val framework = imports[typeName]
        if (parameter != null && framework != null) {
            // Finds the nearest enclosing Route or Group call, as when a func literal is passed to
            // r.Route("/users", func(r chi.Router) {...}).
            val mount = generateSequence(functionNode.parent) { it.parent }.mapNotNull { CallSiteParser.callSite(context, it) }.firstOrNull { it.name in setOf("Route", "Group") }
            if (mount != null) {
                val parent = mount.receiver ?: return null
                val base = resolveRouter(context, imports, parent, mount.node, visiting + key) ?: return null
                if (mount.name == "Group") return base
                val prefix = mount.arguments.firstOrNull()?.let(context::stringValue) ?: return null
                return base.copy(prefix = CallSiteParser.joinPath(listOf(base.prefix, prefix)))
            }
            // No enclosing mount was found, so the route is kept but flagged for an unknown caller
            // prefix.
            return Router(framework, "", callerPrefix = true)
        }
        return null
    }

    /**
     * Returns alias to framework. An explicit import name wins over the default alias, and
     * unrecognised paths without a name are dropped.
     */
    private fun resolveImport(context: DiscoveryContext, node: SyntaxNode): Pair<String, String>? {
        val path = context.stringValue(node.field("path") ?: return null) ?: return null
        val alias = node.field("name")?.let(context::sourceText) ?: when {
            path == "net/http" -> "http"
            path.contains("gin-gonic") -> "gin"
            path.contains("labstack/echo") -> "echo"
            path.contains("go-chi/chi") -> "chi"
            path.contains("gofiber/fiber") -> "fiber"
            path == "google.golang.org/grpc" -> "grpc"
            path.startsWith("connectrpc.com/connect") ||
                path.startsWith("github.com/bufbuild/connect-go") -> "connect"
            path.startsWith("github.com/99designs/gqlgen") -> "handler"
            else -> return null
        }
        val framework = when {
            path == "net/http" -> "net/http"
            path.contains("gin-gonic") -> "gin"
            // Matches any path containing "echo", a wider test than the alias rule above.
            path.contains("echo") -> "echo"
            path.contains("gofiber/fiber") -> "fiber"
            path == "google.golang.org/grpc" -> "grpc"
            path.startsWith("connectrpc.com/connect") ||
                path.startsWith("github.com/bufbuild/connect-go") -> "connectrpc"
            path.startsWith("github.com/99designs/gqlgen") -> "gqlgen"
            else -> "chi"
        }
        return alias to framework
    }

    private fun isImportSpec(node: SyntaxNode): Boolean = node.type == "import_spec"
    private fun isFieldDeclaration(node: SyntaxNode): Boolean = node.type == "field_declaration"
    private fun isVarDeclaration(node: SyntaxNode): Boolean =
        node.type in setOf("short_var_declaration", "var_spec")

    /**
     * prefix holds the joined mount path; callerPrefix marks a router reached only through a
     * function parameter.
     */
    private data class Router(val framework: String, val prefix: String, val callerPrefix: Boolean = false)

    private companion object {
        // Maps net/http status constant names to codes; other constants leave the status code
        // null.
        val statusCodes = mapOf(
            "StatusOK" to "200",
            "StatusCreated" to "201",
            "StatusAccepted" to "202",
            "StatusNoContent" to "204",
            "StatusBadRequest" to "400",
            "StatusNotFound" to "404",
        )
    }
}
