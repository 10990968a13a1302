package apidoc.scan


object ModuleExports {

// Per-file export queries: which directories a module specifier plausibly names, and which
// HTTP-method names a file exports.

// The directory of every file whose file name without extension equals `pkg`.
public fun directoriesOfPackage(project: ProjectTree, pkg: String): List<String> =
    project.paths
        .filter { path -> path.substringAfterLast('/').substringBeforeLast('.') == pkg }
        .map { path -> path.substringBeforeLast('/', missingDelimiterValue = "") }

// The longest of `directories` a specifier path resolves under (a directory matches when it is
// empty or a path prefix of `specifier`).
public fun longestMatchingDirectory(specifier: String, directories: List<String>): String? =
    directories
        .filter { directory -> directory.isEmpty() || specifier.startsWith("$directory/") }
        .maxByOrNull { it.length }

// Every name this file exports that is an upper-case HTTP method name (`export function GET`),
// with its defining node: the name a consumer imports it by (the `as` alias of an export
// specifier when present) and the declaration site. Covers `export function` / `export const` /
// `export { A, B as C }`.
public fun exportedNames(file: DiscoveryContext): List<Pair<String, SyntaxNode>> {
    val names = mutableListOf<Pair<String, SyntaxNode>>()
    // Only direct children of the root are scanned, so an export nested inside another statement
    // is never seen.
    for (stmt in file.tree.root.children().filter { it.type == "export_statement" }) {
        // The field is absent for `export { ... }`, so those statements fall to the else branch
        // below.
        val declaration = stmt.field("declaration")
        // Names are kept in source order. A function maps to its whole declaration, but each
        // `const` name maps to its own declarator. A name passes the filter below only if fully
        // upper-case, so `GET` is kept while `Get` and `get` are dropped.
        val declared = when (declaration?.type) {
            "function_declaration", "generator_function_declaration" -> {
                // `export function name() {}`
                listOfNotNull(
                    declaration.field("name")?.let { name ->
                        file.sourceText(name) to declaration
                    },
                )
            }
            "variable_declaration", "lexical_declaration" -> {
                // `export const A = ..., B = ...`
                declaration.children()
                    .filter { it.type == "variable_declarator" }
                    .mapNotNull { binding ->
                        binding.field("name")?.let { name ->
                            file.sourceText(name) to binding
                        }
                    }
            }
            else -> {
                // `export { A, B as C }`
                stmt.children()
                    .filter { it.type == "export_clause" }
                    .flatMap { it.children() }
                    .filter { it.type == "export_specifier" }
                    .mapNotNull { spec ->
                        (spec.field("alias") ?: spec.field("name"))
                            ?.let { exportedName -> file.sourceText(exportedName) to spec }
                    }
            }
        }
        // Only upper-case spellings of the known HTTP method names are kept.
        names += declared.filter { (name, _) ->
            name.lowercase() in HttpMethods.methodNames && name == name.uppercase()
        }
    }
    return names
}

// The `export default ...` statement of a file, if it has one.
public fun defaultExportStatement(file: DiscoveryContext): SyntaxNode? =
    file.tree.root.children().firstOrNull { node ->
        node.type == "export_statement" && run {
            // Only the text in front of the statement's first child is inspected.
            val end = node.namedChildren().firstOrNull()?.startByte ?: node.endByte
            // Node positions are byte offsets, so the raw UTF-8 bytes are sliced before decoding.
            // This is the text between the statement start and its first child, or the whole
            // statement when it has no children.
            String(file.source.text.toByteArray(Charsets.UTF_8), node.startByte, end - node.startByte, Charsets.UTF_8)
                .removePrefix("export").trimStart().startsWith("default")
        }
    }
}
