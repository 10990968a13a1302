package apidoc.scan

import com.altatix.apidoc.ApiDiagnostic
import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import com.altatix.apidoc.language.go.GoAdapter
import com.altatix.apidoc.language.python.FastApiAdapter
import com.altatix.apidoc.language.typescript.NodeAdapter
import com.altatix.apidoc.language.typescript.RemixAdapter

/** Parses sources with tree-sitter and runs every framework scanner over them. */
class ApiScanner {
    private val scanners: List<FrameworkScanner> = listOf(
        DjangoEndpointScanner(), FlaskScanner(), FastApiAdapter(), StarletteScanner(), LitestarScanner(),
        SanicPlugin(), TornadoApiScanner(), AiohttpRouteScanner(), BottleRouteScanner(), FalconPlugin(),
        NodeAdapter(), KoaRouteScanner(), HonoScanner(), NestJsFramework(), NextJsScanner(),
        NuxtServerScanner(), SvelteKitFramework(), RemixAdapter(), KtorApiScanner(), GoAdapter(),
    )

    private val controllerScanners = listOf(EndpointScanner.springScanner(), EndpointScanner.micronautScanner())

    /** The languages the controller scanners run over. */
    private val controllerLanguages = listOf("java", "kotlin")

    private val plugins: List<LanguagePlugin> =
        listOf(PythonLanguage, TypeScriptLanguage, JavaLanguage, KotlinTypeExtractor, GoLanguage)

    /** Parses each source of a known language and merges what every scanner finds in them. */
    fun scan(sources: List<ApiSource>): ApiScan {
        val files = sources.mapNotNull(::parse)
        val project = ProjectTree(files, plugins)
        val scans = scanners.map { scanner -> guarded(scanner.framework) { scanner.scan(project) } } +
            controllerScanners.flatMap { scanner ->
                controllerLanguages.map { language -> guarded("controllers") { scanner.scan(project, language) } }
            }
        val merged = scans.fold(ApiScan(emptyList()), ApiScan::plus)
        // A socket that a framework scanner reported at a file and line is not reported again there,
        // whatever path the scanner gave it.
        val reported = merged.sockets.map { it.source.file to it.source.startLine }.toSet()
        return merged + guarded("websocket") {
            ApiScan(emptyList(), sockets = files.flatMap(SocketDiscovery::discover)
                .filter { (it.source.file to it.source.startLine) !in reported })
        }
    }

    /** Whether any part that [scan] runs reads [file] with this [text]. */
    fun canExtractFromFrameworkRoutingFile(file: String, text: String): Boolean {
        val context = parse(ApiSource(file, text)) ?: return false
        return scanners.any { it.accepts(context) } ||
            controllerScanners.any { scanner -> controllerLanguages.any { scanner.matchesLanguage(context, it) } } ||
            SocketDiscovery.discover(context).isNotEmpty()
    }

    /** A scanner that fails on some input leaves a diagnostic instead of failing the whole scan. */
    private fun guarded(name: String, scan: () -> ApiScan): ApiScan = try {
        scan()
    } catch (failure: RuntimeException) {
        ApiScan(emptyList(), listOf(ApiDiagnostic("SCANNER_FAILED", "The $name scanner failed: ${failure.message?.take(160)}")))
    }

    private fun parse(source: ApiSource): DiscoveryContext? {
        val language = language(source.path) ?: return null
        return DiscoveryContext(source, SourceTree(language, source.text))
    }

    companion object {
        /** The tree-sitter language of [file] by its extension, or null. */
        fun language(file: String): String? = when (file.substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
            "py" -> "python"
            "js", "jsx", "mjs", "cjs" -> "javascript"
            "ts", "mts", "cts" -> "typescript"
            "tsx" -> "tsx"
            "java" -> "java"
            "kt", "kts" -> "kotlin"
            "go" -> "go"
            else -> null
        }
    }
}
