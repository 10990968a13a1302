package apidoc.scan

import java.util.Locale

object DocFormatDetector {
    private val extensions = setOf("json", "yaml", "yml")

    /**
     * The paths under api/ that a document named [name] is tried under, in order:
     * `api/<stem>/openapi.<ext>`, then `api/<stem>-2/openapi.<ext>` and so on. Each ends in a
     * name the spec listing recognizes. `null` when the extension is not json, yaml or yml.
     */
    fun candidatePaths(name: String): Sequence<String>? {
        val fileName = name.substringAfterLast('/').substringAfterLast('\\')
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension !in extensions) return null
        // The stem becomes a folder name, so only plain name characters are kept.
        val stem = fileName.substringBeforeLast('.').lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_-]+"), "-").trim('-').ifEmpty { "openapi" }
        return generateSequence(1) { it + 1 }
            .map { n -> if (n == 1) "api/$stem/openapi.$extension" else "api/$stem-$n/openapi.$extension" }
    }
}
