package apidoc.scan

object ImportResolver {

// The one project file that the module name [dotted] names (leading dots give the relative level); null when it is not unique.
fun resolveModule(tree: ProjectTree, context: DiscoveryContext, dotted: String): DiscoveryContext? {
    // Leading dots give the relative level; zero dots means an absolute module path.
    val dots = dotted.takeWhile { it == '.' }.length
    val rest = dotted.drop(dots).replace('.', '/')
    val base: String = if (dots == 0) {
        rest
    } else {
        var pkg = java.nio.file.Path.of(context.source.path).parent ?: java.nio.file.Path.of("")
        // The first dot is the file's own directory and each further dot goes one level up; a
        // missing parent stays at the empty path. E.g. "..x" from "a/b/c.py" gives "a/x".
        repeat(dots - 1) { pkg = pkg.parent ?: java.nio.file.Path.of("") }
        val resolved = if (rest.isEmpty()) pkg else pkg.resolve(rest)
        resolved.normalize().toString().replace('\\', '/')
    }
    val candidates = setOf("$base.py", "$base/__init__.py")
    val matches = tree.paths.mapNotNull { path ->
        val hit = candidates.firstOrNull { path == it || (dots == 0 && path.endsWith("/$it")) } ?: return@mapNotNull null
        path to path.removeSuffix(hit)
    }
    // Of several candidates, the single one with the longest prefix that the current file's path starts with.
    return (matches.singleOrNull()
        ?: matches.filter { context.source.path.startsWith(it.second) }.let { local ->
            val longest = local.maxOfOrNull { it.second.length }
            // Equal longest prefixes, such as x.py beside x/__init__.py, give null.
            if (longest == null) null else local.filter { it.second.length == longest }.singleOrNull()
        })?.let { tree.fileAt(it.first) }
}

// [ref] through the top-level import statements as (the module that defines it, its name there); a bare name that is not imported is a name of this module.
fun resolveImportedName(tree: ProjectTree, context: DiscoveryContext, ref: String): Pair<DiscoveryContext, String>? {
    val head = ref.substringBefore('.')
    val tail = ref.substringAfter('.', "")
    for (imp in context.tree.root.children()) {
        if (imp.type == "import_from_statement") {
            val modText = imp.field("module_name")?.let { context.sourceText(it) } ?: continue
            for (child in imp.childrenByField("name")) {
                val name = child.field("name")?.let(context::sourceText) ?: context.sourceText(child)
                val bound = child.field("alias")?.let(context::sourceText) ?: name
                if (bound != head) continue
                if (tail.isEmpty()) {
                    val target = resolveModule(tree, context, modText) ?: continue
                    return target to name
                }
                // A dotted ref through a from-imported name treats that name as a submodule; after
                // a bare "." no extra dot is added.
                val target = resolveModule(tree, context, "$modText${if (modText.endsWith('.')) "" else "."}$name") ?: continue
                return target to tail
            }
        } else if (imp.type == "import_statement") {
            for (child in imp.childrenByField("name")) {
                val module = child.field("name")?.let(context::sourceText) ?: context.sourceText(child)
                val bound = child.field("alias")?.let(context::sourceText) ?: module
                if (ref.startsWith("$bound.")) {
                    val target = resolveModule(tree, context, module) ?: continue
                    return target to ref.removePrefix("$bound.")
                }
            }
        }
    }
    // A bare name with no matching top-level import stays in this module; a dotted one gives null.
    return if (tail.isEmpty()) context to ref else null
}

private val scriptExtensions = listOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

/**
 * Candidate project paths for the JS/TS module [specifier] imported by the file at [importerPath]:
 * `./x` and `../x` from the importer's directory, `@/x` from [rootPath] and its `src`; package names give none.
 */
fun resolve(importerPath: String, specifier: String, rootPath: String): List<String> {
    val bases = when {
        specifier.startsWith("./") || specifier.startsWith("../") -> listOf(importerPath.substringBeforeLast('/', "") to specifier)
        specifier.startsWith("@/") -> listOf(rootPath to specifier.drop(2), "$rootPath/src".removePrefix("/") to specifier.drop(2))
        else -> return emptyList()
    }
    return bases.map { (dir, rest) ->
        java.nio.file.Path.of(dir).resolve(rest).normalize().toString().replace('\\', '/')
    }
}

/** Whether the project file at [path] is the module [candidate] names: itself, with a script extension, or its index file. */
fun matches(candidate: String, path: String): Boolean =
    path == candidate || path.substringAfterLast('.') in scriptExtensions &&
        path.substringBeforeLast('.').let { it == candidate || it == "$candidate/index" }
}
