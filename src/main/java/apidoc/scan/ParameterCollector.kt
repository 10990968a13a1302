package apidoc.scan

import com.altatix.apidoc.ApiDependency
import com.altatix.apidoc.ApiParameter
import com.altatix.apidoc.language.python.FastApiBinding

/**
 * Reads FastAPI dependencies: the `dependencies=[Depends(...)]` lists of apps, routers, include_router calls
 * and routes, and the Depends(...) parameters of a function, following each dependency into its definition.
 */
internal class ParameterCollector(
    private val project: ProjectTree,
    /** Whether a type's schema (read through the given resolver) is a scalar, and whether it is an object. */
    private val isPrimitiveType: ((String) -> Map<String, Any?>, String) -> Boolean,
    private val isObjectType: ((String) -> Map<String, Any?>, String) -> Boolean,
) {

    /** The dependencies listed in [node] (a list or tuple of Depends(...) calls) written in [file]; [scope] says by whom. */
    fun collectDependencies(
        file: DiscoveryContext,
        node: SyntaxNode?,
        scope: String,
        pathParameters: Set<String>,
    ): List<ApiDependency> {
        if (node == null || (node.type != "list" && node.type != "tuple")) return emptyList()
        return node.namedChildren().filterNot { it.isExtra }.map { item ->
            val site = item.takeIf { it.type == "call" }?.let { CallSiteParser.callSite(file, it) }
                ?.takeIf { it.name == "Depends" || it.name == "Security" }
            val target = site?.let { PythonAstScanner.findArgument(file, it, 0, "dependency") }
            dependencyOf(file, item, target?.let(file::sourceText), scope, pathParameters, emptySet())
        }
    }

    /**
     * The dependencies declared by the parameters of [definition], and the path, query, header and cookie
     * parameters it reads itself.
     */
    fun collectRouteDependencies(
        file: DiscoveryContext,
        definition: SyntaxNode,
        pathParameters: Set<String>,
        visited: Set<SyntaxNode> = emptySet(),
    ): Pair<List<ApiDependency>, List<ApiParameter>> {
        val dependencies = mutableListOf<ApiDependency>()
        val reads = mutableListOf<ApiParameter>()
        val schemaFor = { type: String -> project.resolve(type, file.source.path) }
        definition.field("parameters")?.namedChildren().orEmpty().forEach { parameter ->
            val binding = FastApiBinding.bind(
                file,
                parameter,
                pathParameters,
                { isPrimitiveType(schemaFor, it) },
                { isObjectType(schemaFor, it) },
            )
            when (binding) {
                is FastApiBinding.Dependency ->
                    dependencies += dependencyOf(file, parameter, binding.target, "parameter", pathParameters, visited)
                is FastApiBinding.Field ->
                    reads += ApiParameter(binding.name, binding.location, binding.required, schemaFor(binding.type))
                else -> Unit
            }
        }
        return dependencies to reads
    }

    /**
     * One dependency on the callable written as [target] at [site]. A function is read through its parameters,
     * a class through its `__init__`; a name imported from outside the folder is external, anything else that
     * names no definition here is unresolved.
     */
    private fun dependencyOf(
        file: DiscoveryContext,
        site: SyntaxNode,
        target: String?,
        scope: String,
        pathParameters: Set<String>,
        visited: Set<SyntaxNode>,
    ): ApiDependency {
        val name = target ?: file.sourceText(site)
        val definition = target?.let { PythonAstScanner.resolveDefinition(project, file, it) }
            ?: return ApiDependency(
                name,
                kind = if (target != null && ImportTable.collectImports(file).resolveName(target) != null) "external" else "unresolved",
                scope = scope,
                source = file.evidenceOf(site),
            )
        val (owner, node) = definition
        val kind = if (node.type == "class_definition") "class" else "function"
        val function = if (kind == "class") {
            PythonAstScanner.listMethods(owner, node).firstOrNull { it.first == "__init__" }?.second
        } else {
            node
        }
        // A dependency met again on its own chain is listed without following it a second time.
        val (dependencies, reads) = function?.takeIf { it !in visited }
            ?.let { collectRouteDependencies(owner, it, pathParameters, visited + it) }
            ?: (emptyList<ApiDependency>() to emptyList())
        return ApiDependency(name, reads, dependencies, owner.evidenceOf(node), kind, scope)
    }
}
