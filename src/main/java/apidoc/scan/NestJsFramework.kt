/*
 * Finds NestJS controller endpoints in parsed source files and turns them into endpoint records
 * plus diagnostics. `accepts` selects files that import from "@nestjs/common", and `scan` passes
 * each selected file's context to `buildScan` together with the project, which resolves types.
 * `buildScan` walks every class declaration and reads the paths from its `Controller` decorator.
 * For each method, it takes the HTTP verb decorator, then collects the bound parameters, the body
 * type, the return type and the status. It emits one endpoint per class-path and method-path pair,
 * and records a diagnostic in place of an endpoint when a path is dynamic or not plain.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiEndpoint
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.AnnotationSite

class NestJsFramework : FrameworkScanner {
    override val framework: String = "nestjs"

    override fun accepts(context: DiscoveryContext): Boolean = context.tree.root.namedChildren()
        .filter { it.type == "import_statement" }
        .any { node ->
            node.field("source")?.let { context.stringValue(it) } == "@nestjs/common"
        }

    override fun scan(project: ProjectTree): ApiScan = project.scanFiles(::accepts) { context ->
        buildScan(context, project)
    }

    private fun buildScan(context: DiscoveryContext, project: ProjectTree): ApiScan {
        val endpoints = mutableListOf<ApiEndpoint>()
        val diagnostics = mutableListOf<ApiDiagnostic>()
        // Every descendant is checked, so nested classes are scanned too.
        context.tree.root.descendants().filter(::isClassDeclaration).forEach { classNode ->
            val classSites = (AnnotationSites.annotationSitesOf(context, classNode) + classNode.parent
                ?.takeIf { it.type == "export_statement" }
                ?.let { AnnotationSites.annotationSitesOf(context, it) }
                .orEmpty())
            val controller = classSites.firstOrNull { it.name == "Controller" } ?: return@forEach
            val classPaths = AnnotationSites.pathsOf(context, controller)
            val body = classNode.field("body") ?: return@forEach
            val methodNodes = body.namedChildren().filter { it.type == "method_definition" }
            methodNodes.forEach methods@{ methodNode ->
                // Decorators written directly above a method are siblings in the class body.
                val decorators = body.namedChildren().take(body.namedChildren().indexOf(methodNode))
                    .takeLastWhile { it.type == "decorator" }
                // Decorators are taken only from the unbroken run directly before the method, so a
                // decorator above an earlier member is not attributed here.
                val methodSites = (AnnotationSites.annotationSitesOf(context, methodNode) + decorators.mapNotNull { AnnotationSites.annotationSiteOf(context, it) })
                // The first site whose lowercased name is a known method name picks the verb, e.g.
                // `@Get` gives "get".
                val verb = methodSites.firstOrNull { it.name.lowercase() in HttpMethods.methodNames } ?: return@methods
                val methodPaths = AnnotationSites.pathsOf(context, verb)
                // A null path list from either decorator drops the method with a diagnostic.
                if (classPaths == null || methodPaths == null) {
                    diagnostics.add(
                        ApiDiagnostic("UNRESOLVED_MAPPING", "NestJS mapping has a dynamic path; omitted.", context.evidenceOf(methodNode))
                    )
                    return@methods
                }
                val parameters = mutableListOf<ApiParameter>()
                var requestType: Map<String, Any?>? = null
                // This list is shared by every endpoint emitted for this method.
                val notes = mutableListOf("Guards, pipes, interceptors, global prefixes and versioning are not resolved")
                methodNode.field("parameters")?.namedChildren().orEmpty().forEach { parameter ->
                    val site = AnnotationSites.annotationSitesOf(context, parameter)
                        .firstOrNull { it.name in setOf("Param", "Query", "Headers", "Body") }
                        ?: return@forEach
                    val type = context.typeTextOf(parameter.field("type"))
                    if (site.name == "Body") {
                        // Only a bare `@Body()` sets the request type; with several, the last one
                        // wins.
                        if (site.values.isEmpty()) requestType = project.resolve(type, context.source.path)
                        else notes += "Named body field binding needs review"
                    } else {
                        // Exactly one argument names the parameter; `@Query()` with no argument or
                        // with several arguments only adds a note.
                        val name = site.values.singleOrNull()?.let(context::stringValue) ?: run {
                            notes += "Whole-object ${site.name} binding needs review"
                            return@forEach
                        }
                        // E.g. `@Param('id')` becomes a required path parameter, and
                        // `@Headers('x-token')` becomes an optional header; all are typed as
                        // string.
                        val location = when (site.name) { "Param" -> "path"; "Headers" -> "header"; else -> "query" }
                        parameters += ApiParameter(name, location, location == "path", mapOf("type" to "string"))
                    }
                }
                val returnTypeText = context.typeTextOf(methodNode.field("return_type"))
                val explicitStatus = methodSites.firstOrNull { it.name == "HttpCode" }?.values?.singleOrNull()?.let(context::sourceText)
                // `@HttpCode(204)` gives "204"; no `HttpCode` gives "201" for `Post` and "200"
                // otherwise; an `HttpCode` whose value is not three digits from 1xx to 5xx gives
                // null.
                val status = if (explicitStatus != null && explicitStatus.matches(Regex("[1-5][0-9]{2}"))) explicitStatus
                else if (methodSites.none { it.name == "HttpCode" }) { if (verb.name == "Post") "201" else "200" } else null
                // Cross product: class paths ["a","b"] with method paths ["x"] emit two endpoints.
                classPaths.forEach { classPath ->
                    methodPaths.forEach { methodPath ->
                        val path = CallSiteParser.convertPathParams(CallSiteParser.joinPath(listOf(classPath, methodPath)))
                        if (!HttpMethods.isPlainPath(path)) {
                            diagnostics.add(
                                ApiDiagnostic("UNSUPPORTED_PATH", "NestJS wildcard/optional path needs review: $path", context.evidenceOf(methodNode))
                            )
                            // This returns from the inner lambda only, skipping just this path.
                            return@forEach
                        }
                        // Placeholders in the path that have no matching `@Param` are added from
                        // the path itself.
                        val extraPathParameters = CallSiteParser.parsePathParams(path).filterNot { parsed ->
                            parameters.any { it.location == "path" && it.name == parsed.name }
                        }
                        endpoints += ApiEndpoint(
                            "${context.source.path}:${methodNode.startLine}:${verb.name}:$path",
                            verb.name.uppercase(), path, framework, context.evidenceOf(methodNode),
                            parameters + extraPathParameters, requestType,
                            project.resolve(returnTypeText, context.source.path), status,
                            notes = notes, sourceSnippet = context.sourceText(methodNode)
                        )
                    }
                }
            }
        }
        return ApiScan(endpoints, diagnostics)
    }

    private fun isClassDeclaration(node: SyntaxNode): Boolean = node.type == "class_declaration"
}

/**
 * Strips the annotation colon, e.g. ": Promise<User>" becomes "Promise<User>"; a null node gives
 * "".
 */
private fun DiscoveryContext.typeTextOf(node: SyntaxNode?): String = node?.let(this::sourceText)?.removePrefix(":")?.trim().orEmpty()
