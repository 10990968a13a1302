/*
 * Finds WebSocket endpoints in one file by checking every syntax node as an annotation, a call or
 * a decorator. Each match becomes an ApiSocket holding an optional path and the node's line
 * evidence. Paths come from call arguments, evaluated through ConstantCollector. Its constants are
 * collected once, lazily, and results are deduplicated by start line and path.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSocket
import com.altatix.apidoc.discover.CallSite

object SocketDiscovery {
    private val decoratorAnnotations = setOf("ServerWebSocket", "WebSocketGateway", "ServerEndpoint")
    private val decoratorNames = setOf("websocket", "websocket_route", "WebSocketGateway")
    private val routeCallNames = setOf(
        "webSocket", "websocket_route", "add_websocket_route", "add_api_websocket_route",
    )
    private val socketCallNames = setOf("socket")

    fun discover(context: DiscoveryContext): List<ApiSocket> {
        // Lazy, so a file with no call or decorator nodes never collects constants, while every
        // later resolution reuses the same map.
        val variables = lazy { ConstantCollector.collectConstants(context) }
        return context.tree.root.descendants()
            .mapNotNull { toSocket(context, it) { variables.value } }
            .distinctBy { it.source.startLine to it.path }
            .toList()
    }

    private fun toSocket(
        context: DiscoveryContext,
        node: SyntaxNode,
        variables: () -> Map<String, String>,
    ): ApiSocket? = when (node.type) {
        "annotation", "marker_annotation" -> AnnotationSites.annotationSiteOf(context, node)
            ?.takeIf { it.name in decoratorAnnotations }
            ?.let { site ->
                ApiSocket(
                    AnnotationSites.pathsOf(context, site)?.firstOrNull()?.takeIf(String::isNotEmpty),
                    context.evidenceOf(node),
                )
            }
        "call", "call_expression" -> CallSiteParser.callSite(context, node)
            ?.takeIf { it.node === node }?.let { site ->
                val path = site.resolvePath(context, variables)
                // Route calls accept any resolved path; a socket call counts only when its path
                // starts with a slash, so socket("/chat") matches but socket("chat") does not.
                when {
                    site.name in routeCallNames && path != null -> ApiSocket(path, context.evidenceOf(node))
                    site.name in socketCallNames && path?.startsWith("/") == true ->
                        ApiSocket(path, context.evidenceOf(node))
                    else -> null
                }
            }
        "decorator" -> {
            // For @app.websocket("/ws"), dropping "@", cutting at "(" and keeping the text after
            // the last dot gives "websocket".
            val decoratorName = context.sourceText(node).removePrefix("@").substringBefore('(')
                .trim().substringAfterLast('.')
            if (decoratorName !in decoratorNames) null
            else ApiSocket(
                node.firstNamedChild()?.let { CallSiteParser.callSite(context, it) }?.resolvePath(context, variables),
                context.evidenceOf(node),
            )
        }
        else -> null
    }

    /**
     * Only the first argument is evaluated, through any value_argument wrapper; with no arguments
     * the path is null.
     */
    private fun CallSite.resolvePath(context: DiscoveryContext, variables: () -> Map<String, String>): String? =
        arguments.firstOrNull()
            ?.let { ConstantCollector.evaluateExpression(context, CallSiteParser.argumentValue(context, it), variables()) }
}
