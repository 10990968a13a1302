/*
 * Turns Nuxt server handler files into API endpoints. scan first finds directories holding a
 * nuxt.config and returns an empty result when there are none. Otherwise it runs scanServerFile on
 * the files accepts admits. Each route comes from the path relative to the closest such directory,
 * and the method from an optional file-name suffix.
 */
package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiScan

/**
 * Scans a Nuxt project's `server/api` and `server/routes` files. Projects are found by their
 * nuxt config.
 */
internal class NuxtServerScanner : FrameworkScanner {

    override val framework: String = "nuxt"

    override fun accepts(fc: DiscoveryContext): Boolean {
        // Any adjacent server/api or server/routes pair qualifies, at any depth.
        val routes = fc.source.path.split('/').windowed(2).any {
            it[0] == "server" && (it[1] == "api" || it[1] == "routes")
        }
        return routes && fc.source.path.substringAfterLast('.') in TypeScriptLanguage.extensions
    }

    override fun scan(context: ProjectTree): ApiScan {
        val anchors = ModuleExports.directoriesOfPackage(context, "nuxt.config")
        if (anchors.isEmpty()) return ApiScan(emptyList(), emptyList())
        return context.scanFiles(::accepts) { fc -> scanServerFile(fc, anchors) }
    }

    /** Builds the endpoint of one server file, routed relative to the closest project directory. */
    private fun scanServerFile(fc: DiscoveryContext, anchors: List<String>): ApiScan {
        val path = fc.source.path
        // The longest matching directory wins; no match yields an empty result.
        val anchor = ModuleExports.longestMatchingDirectory(path, anchors)
            ?: return ApiScan(emptyList(), emptyList())

        val parts = path.removePrefix(anchor).removePrefix("/").split('/')
        // server, api or routes, and the file name must all remain.
        if (parts.firstOrNull() != "server" || parts.size < 3) return ApiScan(emptyList(), emptyList())

        val routeBase = when (parts[1]) {
            "api" -> listOf("api")
            "routes" -> emptyList()
            else -> return ApiScan(emptyList(), emptyList())
        }

        // For users.get.ts: fileSegment users.get, methodSuffix get, httpMethod get, tail users.
        val fileSegment = parts.last().substringBeforeLast('.')
        val methodSuffix = fileSegment.substringAfterLast('.', missingDelimiterValue = "")
        val httpMethod = methodSuffix.lowercase().takeIf { it in HttpMethods.methodNames }
        val tail = if (httpMethod != null) fileSegment.substringBeforeLast('.') else fileSegment

        // Example: server/api/users/[id].get.ts gives /api/users/{id}; an index file adds no
        // segment, so server/routes/index.ts gives /.
        val route = (routeBase + parts.subList(2, parts.size - 1) + listOfNotNull(
            tail.takeIf { it != "index" },
        )).joinToString("/") { it.toRouteSegment() }.let { "/$it" }

        // A missing default export becomes a NO_HANDLER diagnostic instead of an endpoint.
        val handler = ModuleExports.defaultExportStatement(fc)
            ?: return ApiScan(
                emptyList(),
                listOf(
                    ApiDiagnostic(
                        "NO_HANDLER",
                        "$path has no default export (defineEventHandler).",
                        fc.evidenceOf(fc.tree.root),
                    )
                ),
            )

        val notes = listOfNotNull(
            "The file names no method (users.get.ts), so the handler answers every method"
                .takeIf { httpMethod == null },
        )

        // Without a method suffix the endpoint is recorded as GET, with the note above.
        return ApiScan(
            listOf(
                CallSiteParser.buildEndpoint(
                    fc,
                    handler,
                    framework,
                    (httpMethod ?: "get").uppercase(),
                    route,
                    notes,
                )
            ),
            emptyList(),
        )
    }

    /** Nuxt's dynamic file segments ([id], [...slug]). */
    private fun String.toRouteSegment(): String {
        // Plain segments pass through; [id] and [...id] become {id}, and [] or [...] becomes {_}.
        if (!startsWith("[") || !endsWith("]")) return this
        val slug = removeSurrounding("[", "]").removePrefix("...")
        return "{${slug.ifEmpty { "_" }}}"
    }
}
