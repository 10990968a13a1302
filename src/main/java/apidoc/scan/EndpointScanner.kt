/*
 * Finds HTTP endpoints in Java and Kotlin controller classes written for one framework dialect,
 * reading syntax trees rather than running code. scan hands each source file that passes
 * matchesLanguage to scanFile. scanFile looks at each controller class and builds one ApiEndpoint
 * for each class path, method path and HTTP verb, with bound parameters, request body, response
 * type and status. Mappings it cannot resolve become diagnostics instead of endpoints. The
 * companion holds one shared scanner per dialect and the syntax-node tests used while walking the
 * tree.
 */
package apidoc.scan

import apidoc.scan.AnnotationSites.HTTP_STATUS_CODES as statusCodes
import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.AnnotationSite
import com.altatix.apidoc.discover.ControllerDialect
import java.util.Locale

class EndpointScanner(private val dialect: ControllerDialect) {
    private val framework = dialect.framework
    private val mappings = dialect.mappings

    /**
     * True only for files whose normalized language is java or kotlin and where at least one
     * import node's text contains dialect.imports as a substring.
     */
    private fun hasFrameworkImport(ctx: DiscoveryContext) =
        ApiScanner.language(ctx.source.path) in setOf("java", "kotlin") &&
            ctx.tree.root.descendants().filter(::isImportNode).any { dialect.imports in ctx.sourceText(it) }

    // Prefers the first path key argument that is a single string value; otherwise falls back to all paths of the site.
    private fun resolvePaths(ctx: DiscoveryContext, annotation: AnnotationSite?): List<String>? {
        // Keys are tried in dialect.pathKeys order, and the first one present wins; with no
        // annotation, declared is null.
        val declared = dialect.pathKeys.firstNotNullOfOrNull { key -> annotation?.let { AnnotationSites.findArgument(ctx, it, key) } }
        val single = declared?.let { node -> ctx.stringValue(node)?.let(::listOf) }
        // A null result means the path is dynamic, and scanFile then reports UNRESOLVED_MAPPING
        // for each mapped method of the class.
        return single ?: AnnotationSites.pathsOf(ctx, annotation)
    }

    /**
     * `languageId` is compared with the same normalized value that hasFrameworkImport checks against
     * "java" and "kotlin".
     */
    fun matchesLanguage(ctx: DiscoveryContext, languageId: String) =
        ApiScanner.language(ctx.source.path) == languageId && hasFrameworkImport(ctx)

    /**
     * Files that fail matchesLanguage are skipped; the project is passed on so scanFile can
     * resolve parameter and return type names.
     */
    fun scan(project: ProjectTree, languageId: String) = project.scanFiles(
        matches = { ctx -> matchesLanguage(ctx, languageId) },
        operation = { ctx -> scanFile(ctx, project) },
    )

    private fun scanFile(ctx: DiscoveryContext, project: ProjectTree): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        for (declaration in ctx.tree.root.descendants().filter(::isClassDeclaration)) {
            val annotations = AnnotationSites.annotationSitesOf(ctx, declaration)
            // Classes with no annotation listed in dialect.controllers produce nothing, not even
            // diagnostics.
            if (annotations.none { it.name in dialect.controllers }) continue
            // The prefix annotation is optional; without it resolvePaths falls back to
            // AnnotationSites.pathsOf(ctx, null).
            val prefixAnnotation = annotations.firstOrNull { it.name == dialect.prefix }
            val classPaths = resolvePaths(ctx, prefixAnnotation)
            // Java declarations expose a "body" field, and Kotlin ones a class_body child; a class
            // with neither is skipped.
            val body = declaration.field("body") ?: declaration.childOfType("class_body") ?: continue
            for (method in body.children().filter { it.type in setOf("method_declaration", "function_declaration") }) {
                val sites = AnnotationSites.annotationSitesOf(ctx, method)
                // The first annotation that is either verb-specific or the generic mapping is
                // used; methods without one are skipped silently.
                val mapping = sites.firstOrNull { it.name in mappings || it.name == dialect.generic } ?: continue
                val paths = resolvePaths(ctx, mapping)
                // A verb-specific annotation supplies its single verb from the mappings table. A
                // generic one reads its "method" argument, including the argument node itself and
                // every member access inside it. For example, {RequestMethod.GET,
                // RequestMethod.POST} yields GET and POST, with duplicates removed; a missing
                // argument yields an empty list.
                val verbs = mappings[mapping.name]?.let(::listOf) ?: AnnotationSites.findArgument(ctx, mapping, "method")
                    ?.let { sequenceOf(it) + it.descendants() }
                    ?.filter(::isMemberAccess)
                    ?.map { it.lastSegmentOf(ctx) }
                    ?.filter { it.isHttpMethodName() }
                    ?.distinct()
                    ?.toList()
                    .orEmpty()
                // One diagnostic per method, however many paths or verbs it would have produced.
                if (classPaths == null || paths == null || verbs.isEmpty()) {
                    diagnostics += ApiDiagnostic(
                        "UNRESOLVED_MAPPING",
                        "${dialect.framework} mapping has a dynamic path or unspecified/unsupported HTTP methods; omitted.",
                        ctx.evidenceOf(method),
                    )
                    continue
                }
                val parameters = mutableListOf<ApiParameter>()
                // These notes are copied to every endpoint of this method; unresolved binding
                // names are appended below.
                val assumptions = mutableListOf("Authentication, filters, exception handlers and application context prefixes are not resolved")
                // Java keeps parameters in a "parameters" field, and Kotlin in a
                // function_value_parameters child.
                val parameterNodes = method.field("parameters")
                    ?: method.childOfType("function_value_parameters")
                var bodyType: Map<String, Any?>? = null
                var bodyRequired: Boolean? = null
                parameterNodes?.children()?.filter { it.type in setOf("formal_parameter", "parameter") }
                    ?.forEach { parameter ->
                        val siblings = parameterNodes!!.children()
                        // Kotlin parameter annotations sit in a parameter_modifiers node just
                        // before the parameter, so the previous sibling is checked; for the first
                        // parameter, index -1 gives null.
                        val modifiers = siblings.getOrNull(siblings.indexOf(parameter) - 1)
                            ?.takeIf { it.type == "parameter_modifiers" }
                        val annotations = AnnotationSites.annotationSitesOf(ctx, parameter) +
                            modifiers?.children().orEmpty().mapNotNull { AnnotationSites.annotationSiteOf(ctx, it) }
                        // Parameters without a binding annotation from dialect.bindings are left
                        // out of the endpoint.
                        val binding = annotations.firstOrNull { it.name in dialect.bindings } ?: return@forEach
                        val typeNode = parameter.field("type") ?: parameter.childOfType("user_type", "nullable_type")
                        val type = typeNode?.let(ctx::sourceText).orEmpty()
                        val resolved = project.resolve(type, ctx.source.path)
                        val kind = dialect.bindings.getValue(binding.name)
                        // Only the last body-bound parameter is kept. It counts as required unless
                        // its required argument is the literal text false.
                        if (kind == "body") {
                            bodyType = resolved
                            bodyRequired = AnnotationSites.findArgument(ctx, binding, "required")?.let(ctx::sourceText) != "false"
                            return@forEach
                        }
                        val variable = parameter.field("name") ?: parameter.childOfType("simple_identifier") ?: return@forEach
                        val variableName = ctx.sourceText(variable)
                        // The "name" argument is preferred, then the annotation's unnamed
                        // argument. If an explicit name is not a single string value, the
                        // parameter is dropped and a note is added.
                        val explicitName = AnnotationSites.findArgument(ctx, binding, "name") ?: AnnotationSites.findArgument(ctx, binding)
                        val name = if (explicitName == null) variableName else ctx.stringValue(explicitName)
                        if (name == null) {
                            assumptions += "Binding name for $variableName is unresolved"
                            return@forEach
                        }
                        // Path bindings are always required. Others are required unless required =
                        // false, a defaultValue is given, or the type text ends in '?'. For
                        // example, page: Int? with no arguments gives false.
                        val required = kind == "path" ||
                            (AnnotationSites.findArgument(ctx, binding, "required")?.let(ctx::sourceText) != "false" &&
                                AnnotationSites.findArgument(ctx, binding, "defaultValue") == null && !type.endsWith('?'))
                        parameters += ApiParameter(name, kind, required, resolved)
                    }
                // The Kotlin return type is taken as the last user_type or nullable_type child;
                // with no declared type, the text is empty.
                val returnTypeNode = method.field("type")
                    ?: method.children().lastOrNull { it.type in setOf("user_type", "nullable_type") }
                val declaredReturnType = returnTypeNode?.let(ctx::sourceText).orEmpty()
                val responseType = project.resolve(declaredReturnType, ctx.source.path)
                // The status annotation may sit on the method or on its class.
                val responseAnnotation = (AnnotationSites.annotationSitesOf(ctx, method) + annotations)
                    .firstOrNull { it.name == dialect.status }
                val declaredStatus = responseAnnotation?.let { annotation ->
                    (AnnotationSites.findArgument(ctx, annotation, "code") ?: AnnotationSites.findArgument(ctx, annotation))?.let(ctx::sourceText)
                }
                // Without a status annotation, a wrapper return type means the status is inferred
                // from builder calls in the method text; otherwise it is 200. With one,
                // HttpStatus.CREATED is looked up as CREATED in statusCodes, a three-digit code
                // such as 201 is accepted as is, and anything else gives null.
                val status = when {
                    responseAnnotation == null -> if (declaredReturnType.startsWith(dialect.wrapper)) {
                        statusCodeFrom(ctx.sourceText(method))
                    } else {
                        "200"
                    }
                    declaredStatus != null ->
                        statusCodes[declaredStatus.substringAfterLast('.')]
                            ?: declaredStatus.takeIf { Regex("[1-5][0-9]{2}").matches(it) }
                    else -> null
                }
                // Cross product: two class paths, one method path and two verbs give four
                // endpoints.
                for (basePath in classPaths) for (mappingPath in paths) {
                    for (verb in verbs) {
                        val path = CallSiteParser.joinPath(listOf(basePath, mappingPath))
                        // Each non-plain combination gets its own diagnostic and no endpoint.
                        if (!HttpMethods.isPlainPath(path)) {
                            diagnostics += ApiDiagnostic(
                                "UNSUPPORTED_PATH",
                                "${dialect.framework} constrained or wildcard path needs review: $path",
                                ctx.evidenceOf(method),
                            )
                            continue
                        }
                        // Template variables such as {id} that have no path-bound parameter are
                        // added from the path; declared path parameters take precedence.
                        val mergedParameters = parameters + CallSiteParser.parsePathParams(path)
                            .filter { p -> parameters.none { it.location == "path" && it.name == p.name } }
                        // The id joins the file, method start line, verb and path, so each
                        // combination gets a distinct id.
                        endpoints += ApiEndpoint(
                            "${ctx.source.path}:${method.startLine}:$verb:$path",
                            verb,
                            path,
                            framework,
                            ctx.evidenceOf(method),
                            mergedParameters.filter { it.location != "path" || "{${it.name}}" in path },
                            bodyType,
                            responseType,
                            status,
                            notes = assumptions +
                                listOfNotNull(if (status == null) "Response status is unresolved" else null),
                            requestBodyRequired = bodyRequired,
                            sourceSnippet = ctx.sourceText(method),
                        )
                    }
                }
            }
        }
        return ApiScan(endpoints, diagnostics)
    }

    // "200" when no success status is found, the status when exactly one is found, null when they disagree.
    private fun statusCodeFrom(text: String): String? = RESPONSE_CALL_REGEX
        .findAll(text)
        .mapNotNull { match ->
            val (name, status) = match.destructured
            // Examples: ok gives 200, and status(HttpStatus.ACCEPTED) looks up ACCEPTED; only
            // codes starting with 2 are kept.
            when {
                name == "accepted" -> "202"
                name == "status" -> statusCodes[status.substringAfterLast('.')]
                    ?: status.takeIf { Regex("[1-5][0-9]{2}").matches(it) }
                else -> when (name) {
                    "ok" -> "200"
                    "created" -> "201"
                    "noContent" -> "204"
                    else -> null
                }
            }
        }
        .filter { it.startsWith("2") }
        .toSet()
        .let { codes ->
            when (codes.size) {
                // Example: a body that calls both ok(...) and created(...) yields {200, 201}, so
                // the status is null; with no matching call, it is 200.
                0 -> "200"
                1 -> codes.single()
                else -> null
            }
        }

    companion object {
        // Matches an HttpResponse/ResponseEntity builder call (`ok`, `created`, `accepted`, `noContent`, `status`),
        // capturing the builder name and the leading dotted identifier of its first argument.
        private val RESPONSE_CALL_REGEX =
            Regex("\\b(?:HttpResponse|ResponseEntity)\\s*\\.\\s*(ok|created|accepted|noContent|status)\\b\\s*(?:<[^>]*>)?\\s*\\(\\s*([\\w.]*)")

        /**
         * One scanner per dialect is built once and returned by the accessors below.
         */
        private val spring = EndpointScanner(ControllerDialect.SPRING)
        private val micronaut = EndpointScanner(ControllerDialect.MICRONAUT)

        fun springScanner(): EndpointScanner = spring
        fun micronautScanner(): EndpointScanner = micronaut

        private fun isImportNode(node: SyntaxNode): Boolean = node.type in setOf("import_header", "import_declaration")

        private fun isClassDeclaration(node: SyntaxNode): Boolean = node.type == "class_declaration"

        private fun isMemberAccess(node: SyntaxNode): Boolean = node.type in setOf("field_access", "navigation_expression")

        /**
         * For example, RequestMethod.GET becomes GET; text without a dot is returned whole.
         */
        private fun SyntaxNode.lastSegmentOf(ctx: DiscoveryContext): String = ctx.sourceText(this).substringAfterLast('.')

        // Accepts names that are HTTP methods, compared in lower case.
        private fun String.isHttpMethodName(): Boolean = lowercase(Locale.ROOT) in HttpMethods.methodNames
    }
}
