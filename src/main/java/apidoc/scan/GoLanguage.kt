/*
 * Maps Go source to API type declarations. parseType turns a Go type expression into a TypeShape
 * by peeling pointer, slice and string-keyed map prefixes recursively, then falling back to a
 * table of built-in scalars. extractTypes walks the syntax tree for struct type specs and builds
 * one declaration per named struct. Each field's json tag decides its wire name, its shape and
 * whether it is required.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object GoLanguage : LanguagePlugin {
    override val id = "go"
    override fun parseType(expression: String): TypeShape {
        val e = expression.trim()
        // This is checked before any recursion, so an over-long expression yields Unknown instead
        // of being peeled prefix by prefix.
        if (e.length > 512) return TypeShape.Unknown("Type expression exceeds the resolution limit")
        // A pointer becomes nullable, and prefixes nest, so "*[]int" gives
        // Nullable(Array(integer)).
        if (e.startsWith('*')) return TypeShape.Nullable(parseType(e.drop(1)))
        if (e.startsWith("[]")) return TypeShape.Array(parseType(e.drop(2)))
        if (e.startsWith("map[string]")) return TypeShape.Dictionary(parseType(e.removePrefix("map[string]")))
        val go = mapOf(
            "string" to TypeMappings.string(), "bool" to TypeMappings.boolean(),
            "int" to TypeMappings.integer(), "int32" to TypeMappings.integer(), "int64" to TypeMappings.integer(),
            "uint" to TypeMappings.integer(), "uint32" to TypeMappings.integer(), "uint64" to TypeMappings.integer(),
            "float32" to TypeMappings.number(), "float64" to TypeMappings.number(),
        )
        // Names not in the table, such as other struct names, are left to TypeMappings.resolve,
        // which is given parseType back for inner expressions.
        return TypeMappings.resolve(e, go, ::parseType)
    }

    override fun extractTypes(file: DiscoveryContext): List<TypeDeclaration> = file.tree.root.descendants()
        .filter { it.isStructSpec() }
        .mapNotNull { it.buildStruct(file) }
        .toList()

    private fun SyntaxNode.isStructSpec() =
        type == "type_spec" && field("type")?.type == "struct_type"

    /**
     * Returns null when the type spec has no name node, and extractTypes then drops it.
     */
    private fun SyntaxNode.buildStruct(file: DiscoveryContext): TypeDeclaration? {
        val name = field("name")?.let(file::sourceText) ?: return null
        val list = field("type")?.childOfType("field_declaration_list")?.children() ?: emptyList()
        // a field declaration without a name is an embedded type
        val embedded = list.any { it.type == "field_declaration" && it.childrenByField("name").isEmpty() }
        val fields = list.filter { it.type == "field_declaration" }.flatMap { decl ->
            val tag = decl.field("tag")?.let(file::sourceText).orEmpty()
            // Captures the whole quoted json value, e.g. "id,omitempty" from json:"id,omitempty".
            val jsonTag = Regex("json:\"([^\"]*)\"").find(tag)?.groupValues?.get(1)
            // json:"-" excludes the field from serialization
            if (jsonTag == "-") return@flatMap emptyList()
            val names = decl.childrenByField("name")
            // only exported (capitalized) fields are serialized
            names.filter { file.sourceText(it).firstOrNull()?.isUpperCase() == true }.map { n ->
                val options = jsonTag?.split(',')?.drop(1)
                // The ",string" option overrides the declared Go type with a string scalar.
                val shape = if (options?.contains("string") == true) TypeShape.Scalar(TypeMappings.string()) else parseType(decl.field("type")?.let(file::sourceText).orEmpty())
                val requiredByTag = options?.none { it == "omitempty" || it == "omitzero" } ?: true
                TypeField(
                    jsonTag?.substringBefore(',')?.takeIf(String::isNotBlank) ?: file.sourceText(n),
                    shape,
                    requiredByTag,
                )
            }
        }
        return TypeDeclaration(
            name,
            platform,
            file.evidenceOf(this),
            fields,
            "Embedded Go fields on $name require field-promotion resolution".takeIf { embedded },
        )
    }
}
