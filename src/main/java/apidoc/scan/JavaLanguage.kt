package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

object JavaLanguage : LanguagePlugin {
    override val id = "java"
    override val platform = "jvm"
    override val aliases = setOf("java")

    override fun parseType(expression: String): TypeShape = TypeMappings.resolve(
        expression,
        mapOf(
            "String" to TypeMappings.stringShape(), "java.lang.String" to TypeMappings.stringShape(),
            "char" to TypeMappings.stringShape(),
            "int" to TypeMappings.intShape(), "Integer" to TypeMappings.intShape(),
            "long" to TypeMappings.intShape(), "Long" to TypeMappings.intShape(),
            "short" to TypeMappings.intShape(), "byte" to TypeMappings.intShape(),
            "double" to TypeMappings.floatShape(), "Double" to TypeMappings.floatShape(),
            "float" to TypeMappings.floatShape(), "Float" to TypeMappings.floatShape(),
            "boolean" to TypeMappings.boolShape(), "Boolean" to TypeMappings.boolShape(),
            "void" to emptyMap(), "Void" to emptyMap(),
        ) + TypeMappings.sharedJvmTypes(),
        ::parseType,
        TypeMappings.jvmCollectionTypes(), TypeMappings.jvmMapTypes(), TypeMappings.jvmOptionalTypes(),
    )

    override fun extractTypes(file: FileContext): List<TypeDeclaration> = file.tree.cursor().all()
        .filter { it.isClassOrRecord() }
        .mapNotNull { it.buildClass(file) }
        .toList()

    private fun SyntaxNode.isClassOrRecord() =
        nodeType == "record_declaration" || nodeType == "class_declaration"

    private fun SyntaxNode.buildClass(file: FileContext): TypeDeclaration? {
        val name = child("name")?.let(file::sourceText) ?: return null
        val isRecord = nodeType == "record_declaration"
        // Record components come from the parameter list; for classes only field declarations in
        // the body count.
        val members = if (isRecord) {
            child("parameters")?.children().orEmpty()
        } else {
            child("body")?.children().orEmpty().filter { it.nodeType == "field_declaration" }
        }
        val fields = members.flatMap { member ->
            // static class fields are not serialized
            if (!isRecord && member.findPath("modifiers")?.let(file::sourceText)?.contains("static") == true) {
                return@flatMap emptyList()
            }
            val typeText = member.child("type")?.let(file::sourceText).orEmpty()
            // A declaration such as "int a, b;" yields two fields sharing one type.
            val names = if (isRecord) listOfNotNull(member.child("name")) else
                member.children().filter { it.nodeType == "variable_declarator" }.mapNotNull { it.child("name") }
            // Every field is marked not required; no nullability or validation is read here.
            names.map { TypeField(file.sourceText(it), parseType(typeText), false) }
        }
        // Searches the whole subtree, so an annotation on any member or nested type counts.
        val annotated = allNodes().any { it.nodeType == "annotation" || it.nodeType == "marker_annotation" }
        // The annotation note takes precedence over the bean note; an unannotated record gets no
        // note.
        val note = when {
            annotated -> "Annotated Java DTO $name needs serializer/validation review"
            !isRecord -> "Java bean/getter serialization for $name is unresolved; use a record or an existing spec"
            else -> null
        }
        return TypeDeclaration(name, platform, file.evidenceOf(this), fields, note)
    }
}
