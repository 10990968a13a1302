package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object GoLanguage : LanguagePlugin {
    override val id = "go"
    override val aliases = setOf("go")
    override fun parseType(expression: String): TypeShape {
        val e = expression.trim()
        // Caps the input before recursing; each wrapper below strips its prefix and recurses on
        // the rest.
        if (e.length > 512) return TypeShape.Unknown("Type expression exceeds the resolution limit")
        // A pointer becomes Nullable of its target, so "*[]string" gives Nullable(Array(string)).
        if (e.startsWith('*')) return TypeShape.Nullable(parseType(e.drop(1)))
        if (e.startsWith("[]")) return TypeShape.Array(parseType(e.drop(2)))
        // Only string-keyed maps become dictionaries; other key types fall through to resolve.
        if (e.startsWith("map[string]")) return TypeShape.Dictionary(parseType(e.removePrefix("map[string]")))
        val go = mapOf(
            "string" to TypeMappings.stringShape(), "bool" to TypeMappings.boolShape(),
            "int" to TypeMappings.intShape(), "int32" to TypeMappings.intShape(), "int64" to TypeMappings.intShape(),
            "uint" to TypeMappings.intShape(), "uint32" to TypeMappings.intShape(), "uint64" to TypeMappings.intShape(),
            "float32" to TypeMappings.floatShape(), "float64" to TypeMappings.floatShape(),
        )
        return TypeMappings.resolve(e, go, ::parseType)
    }

    override fun extractTypes(file: FileContext): List<TypeDeclaration> = file.tree.cursor().all()
        .filter { it.isStructSpec() }
        .mapNotNull { it.buildStruct(file) }
        .toList()

    private fun SyntaxNode.isStructSpec() =
        nodeType == "type_spec" && child("type")?.nodeType == "struct_type"

    private fun SyntaxNode.buildStruct(file: FileContext): TypeDeclaration? {
        val name = child("name")?.let(file::sourceText) ?: return null
        val list = child("type")?.findPath("field_declaration_list")?.children() ?: emptyList()
        // a field declaration without a name is an embedded type
        val embedded = list.any { it.nodeType == "field_declaration" && it.childrenNamed("name").isEmpty() }
        // A declaration such as "A, B int" yields one field per name, all sharing the type and
        // tag.
        val fields = list.filter { it.nodeType == "field_declaration" }.flatMap { decl ->
            val tag = decl.child("tag")?.let(file::sourceText).orEmpty()
            val jsonTag = Regex("json:\"([^\"]*)\"").find(tag)?.groupValues?.get(1)
            // json:"-" excludes the field from serialization
            if (jsonTag == "-") return@flatMap emptyList()
            val names = decl.childrenNamed("name")
            // only exported (capitalized) fields are serialized
            names.filter { file.sourceText(it).firstOrNull()?.isUpperCase() == true }.map { n ->
                val options = jsonTag?.split(',')
                // The string option encodes the value as a JSON string, so the Go type is ignored.
                val shape = if (options?.contains("string") == true) TypeShape.Scalar(TypeMappings.stringShape()) else parseType(decl.child("type")?.let(file::sourceText).orEmpty())
                // An untagged field is required; omitempty or omitzero makes it optional.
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
