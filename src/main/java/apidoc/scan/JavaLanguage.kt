/*
 * Maps Java classes and records to API type declarations. parseType resolves type text through a
 * table of primitive and boxed names plus shared JVM types and collection, map and optional
 * wrappers. extractTypes builds a declaration for each class or record node. Record components or
 * non-static field declarations become its fields, and a note marks the type for manual review.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object JavaLanguage : LanguagePlugin {
    override val id = "java"
    override val platform = "jvm"

    override fun parseType(expression: String): TypeShape = TypeMappings.resolve(
        expression,
        mapOf(
            "String" to TypeMappings.string(), "java.lang.String" to TypeMappings.string(),
            "char" to TypeMappings.string(),
            "int" to TypeMappings.integer(), "Integer" to TypeMappings.integer(),
            "long" to TypeMappings.integer(), "Long" to TypeMappings.integer(),
            "short" to TypeMappings.integer(), "byte" to TypeMappings.integer(),
            "double" to TypeMappings.number(), "Double" to TypeMappings.number(),
            "float" to TypeMappings.number(), "Float" to TypeMappings.number(),
            "boolean" to TypeMappings.boolean(), "Boolean" to TypeMappings.boolean(),
            "void" to emptyMap(), "Void" to emptyMap(),
        ) + TypeMappings.sharedJvmTypes(),
        ::parseType,
        TypeMappings.jvmCollectionTypes(), TypeMappings.jvmMapTypes(), TypeMappings.jvmOptionalTypes(),
    )

    override fun extractTypes(file: DiscoveryContext): List<TypeDeclaration> = file.tree.root.descendants()
        .filter { it.isClassOrRecord() }
        .mapNotNull { it.buildClass(file) }
        .toList()

    private fun SyntaxNode.isClassOrRecord() =
        type == "record_declaration" || type == "class_declaration"

    private fun SyntaxNode.buildClass(file: DiscoveryContext): TypeDeclaration? {
        val name = field("name")?.let(file::sourceText) ?: return null
        val isRecord = type == "record_declaration"
        // Record components come from the parameter list, and class fields from the body's field
        // declarations; child nodes without a name field add no fields.
        val members = if (isRecord) {
            field("parameters")?.children().orEmpty()
        } else {
            field("body")?.children().orEmpty().filter { it.type == "field_declaration" }
        }
        val fields = members.flatMap { member ->
            // static class fields are not serialized
            if (!isRecord && member.childOfType("modifiers")?.let(file::sourceText)?.contains("static") == true) {
                return@flatMap emptyList()
            }
            val typeText = member.field("type")?.let(file::sourceText).orEmpty()
            // A class declarator list such as "int a, b;" yields one field per name, all sharing
            // the declared type.
            val names = if (isRecord) listOfNotNull(member.field("name")) else
                member.children().filter { it.type == "variable_declarator" }.mapNotNull { it.field("name") }
            // Every Java field is marked not required.
            names.map { TypeField(file.sourceText(it), parseType(typeText), false) }
        }
        // This searches all descendants, so an annotation on any member, not only on the type,
        // triggers the note.
        val annotated = descendants().any { it.type == "annotation" || it.type == "marker_annotation" }
        // Annotations take priority over the class note; only an unannotated record gets no note.
        val note = when {
            annotated -> "Annotated Java DTO $name needs serializer/validation review"
            !isRecord -> "Java bean/getter serialization for $name is unresolved; use a record or an existing spec"
            else -> null
        }
        return TypeDeclaration(name, platform, file.evidenceOf(this), fields, note)
    }
}
