package com.altatix.apidoc

/** One source file's path, relative to the folder, and its text. */
data class ApiSource(val path: String, val text: String)

/** Where something was found: a file and its 1-based line range. */
data class ApiEvidence(val file: String, val startLine: Int, val endLine: Int)

data class ApiDiagnostic(val code: String, val message: String, val source: ApiEvidence? = null)

/** One request parameter; [location] is path, query, header, cookie, body or form. */
data class ApiParameter(
    val name: String,
    val location: String,
    val required: Boolean = false,
    val schema: Map<String, Any?>? = null,
    val description: String? = null,
)

/** The router, blueprint or app an endpoint was mounted through. */
data class ApiMount(
    val name: String,
    val kind: String,
    val file: String,
    val line: Int,
    val prefix: String?,
)

/** A dependency an endpoint declares, with the parameters it reads and the dependencies it has. */
data class ApiDependency(
    val name: String,
    val reads: List<ApiParameter> = emptyList(),
    val dependencies: List<ApiDependency> = emptyList(),
    val source: ApiEvidence? = null,
    /** function or class when its definition was read; external (imported from outside the folder) or unresolved. */
    val kind: String = "function",
    /** Where it was declared: app, router, route or parameter. */
    val scope: String? = null,
)

data class ApiEndpoint(
    val id: String,
    val method: String,
    val path: String,
    val framework: String = "",
    val source: ApiEvidence,
    val parameters: List<ApiParameter> = emptyList(),
    val requestBody: Map<String, Any?>? = null,
    val response: Map<String, Any?>? = null,
    val statusCode: String? = null,
    val name: String? = null,
    val summary: String? = null,
    val description: String? = null,
    /** The handler's source text. */
    val handler: String? = null,
    val mount: ApiMount? = null,
    val dependencies: List<ApiDependency> = emptyList(),
    val tags: List<String> = emptyList(),
    /** What a reviewer should check: what the scanner assumed or could not resolve. */
    val notes: List<String> = emptyList(),
    val requestBodyRequired: Boolean? = null,
    val responseContentType: String? = null,
    /** The declaration's source text, compared when two revisions are diffed. */
    val sourceSnippet: String? = null,
    val functionSource: ApiEvidence? = null,
)

/** A WebSocket route; [origin] is the handler or the call that mounted it. */
data class ApiSocket(
    val path: String?,
    val source: ApiEvidence,
    val framework: String? = null,
    val origin: ApiEvidence? = null,
    val dependencies: List<ApiDependency> = emptyList(),
    val mount: ApiMount? = null,
    val handler: String? = null,
)

/** What the scanners found. */
data class ApiScan(
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic> = emptyList(),
    val sockets: List<ApiSocket> = emptyList(),
    val pages: List<ApiPage> = emptyList(),
    val actions: List<ApiAction> = emptyList(),
) {
    operator fun plus(other: ApiScan): ApiScan = ApiScan(
        endpoints + other.endpoints,
        diagnostics + other.diagnostics,
        sockets + other.sockets,
        pages + other.pages,
        actions + other.actions,
    )
}

/** One endpoint or WebSocket as the route list shows it. */
data class ApiRoute(
    val method: String,
    val path: String,
    val framework: String,
    val line: Int,
    val endLine: Int,
    val socket: Boolean,
    val handler: String?,
    val file: String,
    val description: String?,
    val mount: ApiMount?,
    val dependencies: List<ApiDependency>,
    val parameters: List<ApiParameter> = emptyList(),
    val name: String? = null,
)

data class ApiEndpointList(
    val routes: List<ApiRoute>,
    val endpoints: List<ApiRoute>,
    val diagnostics: List<ApiDiagnostic>,
)

data class ApiRouteMap(val pages: List<ApiPage>, val actions: List<ApiAction>)

/** A generated or validated document, the endpoints it came from and the folder's existing documents. */
data class ApiDocResult(
    val document: Map<String, Any?>,
    val endpoints: List<ApiEndpoint>,
    val diagnostics: List<ApiDiagnostic>,
    val existingSpecs: List<String>,
)

/** One endpoint that differs between two revisions; [change] is added, removed or changed. */
data class ApiChange(val change: String, val method: String, val path: String, val details: List<String> = emptyList())

data class ApiContractResult(
    val base: String,
    val head: String,
    val baseRoutes: Int,
    val headRoutes: Int,
    val changes: List<ApiChange>,
    val warnings: List<String>,
)
