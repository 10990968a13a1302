package apidoc.scan

import com.altatix.apidoc.ApiScan

/** Every parsed file of one scan, with the type declarations the language plugins read from them. */
class ProjectTree(val files: List<DiscoveryContext>, private val plugins: List<LanguagePlugin> = emptyList()) {
    private val byPath = files.associateBy { it.source.path }

    fun fileAt(path: String): DiscoveryContext? = byPath[path]

    /** Runs [operation] over each file that [matches] and merges the scans. */
    fun scanFiles(matches: (DiscoveryContext) -> Boolean, operation: (DiscoveryContext) -> ApiScan): ApiScan =
        files.filter(matches).map(operation).fold(ApiScan(emptyList()), ApiScan::plus)

    /** The JSON schema of the type written as [typeText] in the file at [fromPath]. */
    fun resolve(typeText: String, fromPath: String): Map<String, Any?> = TODO()
}
