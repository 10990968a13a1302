package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeShape

/** Every parsed file of one scan, with the type declarations the language plugins read from them. */
class ProjectTree(val files: List<DiscoveryContext>, private val plugins: List<LanguagePlugin> = emptyList()) {
    private val byPath = files.associateBy { it.source.path }

    /** The paths of [files], in their order. */
    val paths: Set<String> = byPath.keys

    fun fileAt(path: String): DiscoveryContext? = byPath[path]

    /** Runs [operation] over each file that [matches] and merges the scans. */
    fun scanFiles(matches: (DiscoveryContext) -> Boolean, operation: (DiscoveryContext) -> ApiScan): ApiScan =
        files.filter(matches).map(operation).fold(ApiScan(emptyList()), ApiScan::plus)

    /** The JSON schema of the type written as [typeText] in the file at [fromPath]. */
    fun resolve(typeText: String, fromPath: String): Map<String, Any?> {
        val plugin = pluginFor(fromPath) ?: return unresolvedSchema("No type reader for $fromPath")
        return schemaOf(plugin.parseType(typeText), plugin.platform, emptyMap(), emptySet())
    }

    /** Every type the plugins read from the files, by name; read once, on first use. */
    private val declarations: Map<String, List<TypeDeclaration>> by lazy {
        files.flatMap { file -> pluginFor(file.source.path)?.extractTypes(file).orEmpty() }.groupBy { it.name }
    }

    private fun pluginFor(path: String): LanguagePlugin? {
        val language = ApiScanner.language(path)?.let { if (it == "javascript" || it == "tsx") "typescript" else it }
        return plugins.firstOrNull { it.id == language }
    }

    /**
     * The schema of [shape] read on [platform]; [bindings] are the schemas of the type parameters in scope and
     * [open] the declarations being expanded, which a recursive type refers back to.
     */
    private fun schemaOf(
        shape: TypeShape,
        platform: String,
        bindings: Map<String, Map<String, Any?>>,
        open: Set<String>,
    ): Map<String, Any?> = when (shape) {
        is TypeShape.Scalar -> shape.schema
        is TypeShape.Nullable -> schemaOf(shape.shape, platform, bindings, open).let {
            // A titled object is filed once by the OpenAPI builder, so its nullable use wraps it.
            if ("title" in it) mapOf("allOf" to listOf(it), "nullable" to true) else it + ("nullable" to true)
        }
        is TypeShape.Array -> mapOf("type" to "array", "items" to schemaOf(shape.items, platform, bindings, open))
        is TypeShape.Dictionary ->
            mapOf("type" to "object", "additionalProperties" to schemaOf(shape.values, platform, bindings, open))
        is TypeShape.Named -> bindings[shape.name] ?: declarationSchema(shape, platform, bindings, open)
        is TypeShape.Unknown -> unresolvedSchema(shape.reason)
    }

    /**
     * The declaration [shape] names, the same platform's first: an enum's values, or an object of its
     * supertypes' and its own fields, its type parameters bound to [shape]'s arguments.
     */
    @Suppress("UNCHECKED_CAST")
    private fun declarationSchema(
        shape: TypeShape.Named,
        platform: String,
        bindings: Map<String, Map<String, Any?>>,
        open: Set<String>,
    ): Map<String, Any?> {
        val candidates = declarations[shape.name].orEmpty()
        val declaration = candidates.firstOrNull { it.platform == platform } ?: candidates.firstOrNull()
            ?: return unresolvedSchema("Type ${shape.name} is not declared in this folder")
        // Met again inside its own expansion, a type refers to the schema filed under its title.
        if (declaration.name in open) {
            return if (declaration.typeParameters.isEmpty()) mapOf("\$ref" to "#/components/schemas/${declaration.name}")
            else unresolvedSchema("Recursive generic type ${declaration.name} needs review")
        }
        declaration.enumValues?.let { return mapOf("title" to declaration.name, "type" to "string", "enum" to it) }
        if (declaration.issue != null && declaration.fields.isEmpty() && declaration.supertypes.isEmpty()) {
            return unresolvedSchema(declaration.issue)
        }
        val inner = open + declaration.name
        val scope = declaration.typeParameters.zip(shape.arguments.map { schemaOf(it, platform, bindings, open) }).toMap()
        val properties = linkedMapOf<String, Any?>()
        val required = mutableListOf<String>()
        for (supertype in declaration.supertypes) {
            val arguments = declaration.typeArguments[supertype].orEmpty()
            val base = declarationSchema(TypeShape.Named(supertype, arguments), declaration.platform, scope, inner)
            (base["properties"] as? Map<String, Any?>)?.let(properties::putAll)
            (base["required"] as? List<String>)?.let(required::addAll)
        }
        for (field in declaration.fields) {
            // An explicitly named field keeps its name; the others follow the declaration's naming strategy.
            val name = declaration.namingOverride?.takeUnless { field.renamed }?.apply(field.name) ?: field.name
            properties[name] = schemaOf(field.shape, declaration.platform, scope, inner) + field.facts
            if (field.required) required += name
        }
        val schema = linkedMapOf<String, Any?>("type" to "object")
        // A generic type's schema differs by its arguments, so only a plain one is titled for filing.
        if (declaration.typeParameters.isEmpty()) schema["title"] = declaration.name
        schema["properties"] = properties
        if (required.isNotEmpty()) schema["required"] = required.distinct()
        declaration.issue?.let { schema["x-unresolved"] = it }
        return schema
    }
}
