/*
 * Finds Server Actions in parsed script files and reports each one as an ApiAction, together with
 * the places where it is used. A Server Action is marked by a 'use server' directive, either at
 * the top of a module or at the start of a function body. collectActions drives the flow: it keeps
 * the files that hold actions, gathers their symbols, picks candidate importer paths, scans their
 * import statements in parallel and then adds references from the action's own file. Each
 * reference is classified as a call, a form use or a plain reference. The only mutable state is
 * the uses map inside collectActions, and it is filled on the calling thread only after the
 * parallel results have been collected.
 */
package apidoc.scan

import com.altatix.apidoc.ApiAction
import com.altatix.apidoc.ApiActionUse

/**
 * Detects Server Actions (`'use server'` modules and functions) and the call
 * sites that reference them.
 */
internal object ServerActionScanner {

    /**
     * Matched against the text after a path's last dot, so a path with no dot is compared as a
     * whole and normally fails.
     */
    private val scriptExtensions = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

    /** Whether the file holds Server Actions: a module-level or function-level `'use server'` directive. */
    fun hasServerActions(file: DiscoveryContext): Boolean {
        // The module-level check looks only at the root's leading statements, while the
        // function-level check considers every function-like node in the tree.
        return hasUseServerDirective(file, file.tree.root) ||
            file.tree.root.descendants().any { isServerFunction(file, it) }
    }

    /**
     * Names every `'use server'` action and collects the call sites that
     * reference each of them.
     *
     * Importers' module specifiers are resolved against the path [resolver]
     * yields for the importer before they are matched to action files.
     */
    fun collectActions(
        project: ProjectTree,
        files: List<DiscoveryContext>,
        pkg: String,
        resolver: (importerPath: String) -> String?,
    ): List<ApiAction> {
        // An early return when nothing is found skips the project-wide importer scan entirely.
        val serverFiles = files.filter { hasServerActions(it) }
        val symbols = serverFiles.flatMap { collectServerFunctions(it) }
        if (symbols.isEmpty()) return emptyList()

        // Symbol does not override equals, so keys compare by identity. Every symbol gets a list
        // up front, which means later getValue calls on these symbols cannot fail, and insertion
        // order follows declaration order.
        val uses = symbols.associateWithTo(LinkedHashMap()) { mutableListOf<ApiActionUse>() }

        // Only script files under a path that an exported action resolves to are scanned.
        val exported = symbols.filter { it.exported }
        // Null resolver results are dropped. A resolved prefix of "app" admits "app/page.tsx" but
        // not "application/x.ts", because of the trailing slash, and an empty string admits every
        // path.
        val importedPaths = exported.mapNotNullTo(HashSet()) { resolver(it.file.source.path) }
        val candidates = project.paths.filter { path ->
            path.substringAfterLast('.') in scriptExtensions &&
                importedPaths.any { it.isEmpty() || path.startsWith("$it/") }
        }

        // Candidate importers are scanned in parallel.
        val resolveModuleUses = { path: String ->
            val importer = project.fileAt(path)
            val target = if (importer == null) null else resolver(path)
            if (importer == null || target == null) {
                // A path with no parsed file, or for which the resolver gives nothing, contributes
                // no uses.
                emptyList()
            } else {
                // Only exported symbols are offered here, so function-level actions are found
                // solely through same-file references.
                collectImportedUses(importer, target, exported)
            }
        }
        // toList finishes the parallel stream before flatten and forEach run, so the uses map is
        // only mutated on the calling thread.
        candidates.parallelStream()
            .map(resolveModuleUses)
            .toList()
            .flatten()
            .forEach { (symbol, use) -> uses.getValue(symbol) += use }

        // Same-file calls cover an action invoked from this file's own components.
        for (symbol in symbols) {
            // References are looked up by the declaration's own name where it has one. For export
            // { save as submit }, same-file lookups use "save" while the action is named "submit".
            // Passing the node as the declaration makes collectUsages skip the declarator's own
            // name.
            uses.getValue(symbol) +=
                collectUsages(symbol.file, symbol.node.field("name")?.let(symbol.file::sourceText) ?: symbol.name, objectName = null, declaration = symbol.node)
        }

        // Produces an id such as "app/actions.ts#save". Uses are deduplicated by ApiActionUse
        // equality and then sorted by file and start line, and since the sort is stable, equal
        // keys keep their collected order.
        return symbols.map { symbol ->
            ApiAction(
                id = "${symbol.file.source.path}#${symbol.name}",
                name = symbol.name,
                pkg = pkg,
                source = symbol.file.evidenceOf(symbol.node),
                uses = uses.getValue(symbol).distinct().sortedWith(
                    compareBy({ it.source.file }, { it.source.startLine }),
                ),
            )
        }
    }

    /**
     * exported defaults to true, which fits module exports, while toSymbol passes false for
     * functions that carry their own directive.
     */
    private class Symbol(
        val file: DiscoveryContext,
        val name: String,
        val node: SyntaxNode,
        val exported: Boolean = true,
    )

    /** Actions declared by this file: exports of a `'use server'` module and functions with their own directive. */
    private fun collectServerFunctions(file: DiscoveryContext): List<Symbol> {
        /**
         * Under a module-level directive, every exported function of the file counts as an action.
         */
        val exports = if (hasUseServerDirective(file, file.tree.root)) {
            collectExportedSymbols(file).map { Symbol(file, it.first, it.second) }
        } else {
            emptyList()
        }
        /**
         * Functions whose name matches an export are dropped so that one action is not listed
         * twice. toSymbol yields null for anonymous functions that are not assigned to a variable.
         */
        val locals = file.tree.root.descendants()
            .filter { isServerFunction(file, it) }
            .mapNotNull { it.toSymbol(file) }
            .filter { local -> exports.none { it.name == local.name } }
        return exports + locals
    }

    private fun SyntaxNode.toSymbol(file: DiscoveryContext): Symbol? {
        // Falls back to the enclosing declarator, so const save = async () => { 'use server' } is
        // named "save".
        val name = field("name")?.let(file::sourceText)
            ?: parent?.takeIf { it.type == "variable_declarator" }
                ?.field("name")
                ?.let(file::sourceText)
            ?: return null
        // For an assigned function the declarator becomes the declaration, which lets
        // collectUsages skip its name identifier.
        val declaration = parent?.takeIf { it.type == "variable_declarator" } ?: this
        return Symbol(file, name, declaration, exported = false)
    }

    /** Exported function names and their declaring node, including aliased exports. */
    private fun collectExportedSymbols(file: DiscoveryContext): List<Pair<String, SyntaxNode>> {
        // Maps local names to nodes across the whole tree, nested functions included, and when a
        // name repeats, toMap keeps the last occurrence.
        val localFunctions = file.tree.root.descendants().mapNotNull { it.toExportEntry(file) }.toMap()
        // Only top-level export statements are examined.
        return file.tree.root.namedChildren()
            .filter { it.type == "export_statement" }
            .flatMap { statement ->
                val declaration = statement.field("declaration")
                when (declaration?.type) {
                    "function_declaration" -> {
                        // A function declaration without a name field yields nothing.
                        val name = declaration.field("name") ?: return@flatMap emptyList()
                        listOf(file.sourceText(name) to declaration)
                    }
                    "variable_declaration", "lexical_declaration" -> {
                        // Only declarators whose value is function-like are kept, so export const
                        // limit = 5 is ignored.
                        declaration.namedChildren()
                            .filter {
                                it.type == "variable_declarator" &&
                                    it.field("value")?.type in functionNodeTypes
                            }
                            .mapNotNull { declarator ->
                                declarator.field("name")?.let { name ->
                                    file.sourceText(name) to declarator
                                }
                            }
                    }
                    else -> {
                        // Specifiers that do not name a local function, such as constants, are
                        // dropped by the localFunctions lookup below.
                        statement.namedChildren()
                            .filter { it.type == "export_clause" }
                            .flatMap { clause ->
                                clause.namedChildren().filter { it.type == "export_specifier" }
                            }
                            .mapNotNull { spec ->
                                val name = spec.field("name")
                                    ?.let(file::sourceText) ?: return@mapNotNull null
                                //  export { fn as alias }
                                //
                                // The clause names the LOCAL declaration; importers use the alias.
                                val exported = spec.field("alias")
                                    ?.let(file::sourceText) ?: name
                                // For export { save as submit }, this returns "submit" paired with
                                // the node that declares save.
                                localFunctions[name]?.let { exported to it }
                            }
                    }
                }
            }
    }

    /**
     * Only top-level import statements are read.
     */
    private fun collectImportedUses(
        file: DiscoveryContext,
        targetPath: String,
        exported: List<Symbol>,
    ): List<Pair<Symbol, ApiActionUse>> = file.tree.root.namedChildren()
        .filter { it.type == "import_statement" }
        .flatMap { it.importUses(file, targetPath, exported) }

    private fun SyntaxNode.importUses(
        file: DiscoveryContext,
        targetPath: String,
        exported: List<Symbol>,
    ): List<Pair<Symbol, ApiActionUse>> {
        // An import statement without a source string yields no uses.
        val moduleSpecifier = field("source")?.let(file::stringValue) ?: return emptyList()

        // Module specifiers are resolved to paths before they are matched against action files.
        val resolved = ImportResolver.resolve(file.source.path, moduleSpecifier, targetPath)
        // Resolution may yield several candidate paths, and an exported action qualifies if any of
        // them matches its file's path.
        val fromActions = exported.filter { symbol ->
            resolved.any { ImportResolver.matches(it, symbol.file.source.path) }
        }
        if (fromActions.isEmpty()) return emptyList()

        // A side-effect import such as import './x' has no clause and so yields no uses.
        val clause = childOfType("import_clause") ?: return emptyList()

        val uses = mutableListOf<Pair<Symbol, ApiActionUse>>()

        // import { a, b as c }
        // Each imported binding may be the target of multiple calls and references.
        clause.childOfType("named_imports")?.namedChildren().orEmpty()
            .filter { it.type == "import_specifier" }
            .forEach { spec ->
                val importedName = spec.field("name")?.let(file::sourceText)
                // For import { save as s }, the file is searched for "s" while the import is
                // matched to the action named "save".
                val localName = spec.field("alias")?.let(file::sourceText) ?: importedName
                // The action is matched by its exported name, so an aliased export is found
                // through its alias.
                fromActions.filter { it.name == importedName }.forEach { action ->
                    if (localName != null) {
                        collectUsages(file, localName, objectName = null, declaration = null)
                            .forEach { uses += action to it }
                    }
                }
            }

        // import * as actions  —  every use shows up as actions.name
        val namespace = clause.childOfType("namespace_import")
            ?.childOfType("identifier")
            ?.let(file::sourceText)
        // With import * as a, every member expression of the form a.save counts as a use of save.
        if (namespace != null) {
            fromActions.forEach { action ->
                collectUsages(file, action.name, objectName = namespace, declaration = null)
                    .forEach { uses += action to it }
            }
        }

        return uses
    }

    private fun collectUsages(
        file: DiscoveryContext,
        name: String,
        objectName: String?,
        declaration: SyntaxNode?,
    ): List<ApiActionUse> {
        // In identifier mode, a match must have the exact text and must not be an import or export
        // binding, the declaration's direct child, or the name field of its parent, which excludes
        // names in declarations such as function save() {}. In namespace mode, the whole member
        // expression is returned, so a.save() is later classified by its call_expression parent.
        return file.tree.root.descendants()
            .filter { node ->
                if (objectName == null) {
                    // Import/export bindings and declarations are skipped; only references count.
                    node.type == "identifier" && file.sourceText(node) == name &&
                        node.parent?.type !in setOf(
                            "import_specifier", "export_specifier", "namespace_import", "import_clause",
                        ) &&
                        node.parent != declaration &&
                        node.parent?.field("name") != node
                } else {
                    // A namespace can be called or passed by reference as a member expression.
                    node.type == "member_expression" &&
                        node.field("object")?.let(file::sourceText) == objectName &&
                        node.field("property")?.let(file::sourceText) == name
                }
            }
            .map { file.toActionUse(it) }
            .toList()
    }

    /** `'use server'` among this scope's leading string directives. */
    private fun hasUseServerDirective(file: DiscoveryContext, node: SyntaxNode): Boolean = node.namedChildren()
        .filterNot { it.isExtra }
        .takeWhile { it.type == "expression_statement" && it.firstNamedChild()?.type == "string" }
        .any { file.stringValue(it.firstNamedChild()) == "use server" }

    /**
     * Accepts only function-like node types that have a body; the directive check then inspects
     * that body's leading statements.
     */
    private fun isServerFunction(file: DiscoveryContext, node: SyntaxNode): Boolean {
        if (node.type !in functionNodeTypes) return false
        return hasUseServerDirective(file, node.field("body") ?: return false)
    }

    private fun SyntaxNode.toExportEntry(file: DiscoveryContext): Pair<String, SyntaxNode>? {
        // Only a function declaration or a declarator with a function-like value qualifies, and
        // both require a name field.
        if (type == "function_declaration") return field("name")?.let { file.sourceText(it) to this }
        if (type == "variable_declarator" && field("value")?.type in functionNodeTypes) {
            return field("name")?.let { file.sourceText(it) to this }
        }

        // Anything else is not a named function declaration.
        return null
    }

    /**
     * Grammar node types treated as functions, used both for the directive checks and for the
     * export filters.
     */
    private val functionNodeTypes = setOf(
        "function_declaration",
        "generator_function_declaration",
        "function_expression",
        "arrow_function",
        "function",
        "method_definition",
    )

    /** Records where an action is used and how: called, used as a form action, or only referenced. */
    private fun DiscoveryContext.toActionUse(node: SyntaxNode): ApiActionUse = ApiActionUse(
        source = evidenceOf(node),
        kind = classifyUsage(node),
    )

    private fun DiscoveryContext.classifyUsage(node: SyntaxNode): String {
        val parent = node.parent
        // Recognizes attributes written as name={value}. For example, <form action={save}> gives
        // "form", and onClick={save} gives "reference".
        val attribute = parent?.takeIf { it.type == "jsx_expression" }?.parent
            ?.takeIf { it.type == "jsx_attribute" }
        if (attribute != null) {
            val attributeName = attribute.firstNamedChild()?.let(::sourceText)
            return if (attributeName == "action" || attributeName == "formAction") "form" else "reference"
        }

        // Returns "call" only when the node is the callee itself, as in save(x); save passed as an
        // argument falls through to the hook check below.
        if (parent?.type == "call_expression" && parent.field("function") == node) return "call"

        // Taking the text after the last dot lets React.useActionState(save, init) match just as
        // useActionState(save, init) does.
        val hook = parent?.takeIf { it.type == "arguments" }?.parent
            ?.takeIf { it.type == "call_expression" }
            ?.field("function")
            ?.let(::sourceText)
            ?.substringAfterLast('.')
        return if (hook == "useActionState" || hook == "useFormState") "form" else "reference"
    }
}
