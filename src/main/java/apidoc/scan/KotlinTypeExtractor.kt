/*
 * Turns the top-level class declarations in a Kotlin syntax tree into TypeDeclarations. Enums
 * become a list of the names their entries serialize to. Other classes become fields taken from
 * the val/var parameters of the primary constructor, with each type resolved by parseType.
 * Annotation text is cut down to a simple name and checked against fixed sets. These checks decide
 * renames, dropped fields and required flags, and whether the declaration carries a review issue.
 * A class-level JsonNaming is passed on as the declaration's naming override.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape
import com.altatix.apidoc.schema.PropertyNaming

/**
 * Extracts Kotlin data classes and enums.
 */
object KotlinTypeExtractor : LanguagePlugin {
    /**
     * id and platform are fixed; platform is stamped onto every declaration this extractor builds,
     * on both the enum and the class path.
     */
    override val id = "kotlin"
    override val platform = "jvm"

    /** Annotations whose presence indicates custom (manual) serialization. */
    private val serializationAnnotations = setOf(
        "JsonSerialize",
        "JsonDeserialize",
        "JsonUnwrapped",
        "JsonTypeInfo",
        "JsonSubTypes",
        "JsonAnyGetter",
        "JsonAnySetter",
        "JsonValue",
    )

    /**
     * The first of these whose argument is a string literal supplies the serialized name of a
     * property or enum entry.
     */
    private val propertyNameAnnotations = setOf("JsonProperty", "SerialName", "JsonAlias")

    /** A leading string literal valued argument: (value = "x" or ("x". */
    private val argumentValueRegex = Regex("""\(\s*(?:value\s*=\s*)?"([^"]+)"""")

    /**
     * A constructor property carrying either of these is left out of the fields entirely.
     */
    private val ignoredAnnotations = setOf("JsonIgnore", "Transient")

    /**
     * Any of these makes a field required even when it has a default value.
     */
    private val validationAnnotations = setOf("NotNull", "NotBlank", "NotEmpty")

    /**
     * With Map `+`, entries from sharedJvmTypes replace built-ins that have the same key.
     */
    override fun parseType(name: String): TypeShape = TypeMappings.resolve(
        typeName = name,
        primitives = mapOf(
            "String" to TypeMappings.string(),
            "Char" to TypeMappings.string(),
            "Int" to TypeMappings.integer() + ("format" to "int32"),
            "Long" to TypeMappings.integer() + ("format" to "int64"),
            "Short" to TypeMappings.integer(),
            "Byte" to TypeMappings.integer(),
            "Double" to TypeMappings.number() + ("format" to "double"),
            "Float" to TypeMappings.number() + ("format" to "float"),
            "Boolean" to TypeMappings.boolean(),
            "Unit" to emptyMap(),
        ) + TypeMappings.sharedJvmTypes(),
        resolve = ::parseType,
        collectionNames = TypeMappings.jvmCollectionTypes(),
        nullableSuffixes = TypeMappings.nullableSuffixes(),
        mappings = TypeMappings.jvmMapTypes(),
        optionals = TypeMappings.jvmOptionalTypes(),
    )

    /**
     * Only direct children of the root are visited, so nested classes are never extracted;
     * declarations that toTypeDeclaration rejects are dropped.
     */
    override fun extractTypes(context: DiscoveryContext): List<TypeDeclaration> =
        context.tree.root.children()
            .filter { it.type == "class_declaration" }
            .mapNotNull { toTypeDeclaration(context, it) }
            .toList()

    /** Reduces an annotation's text to its simple name, e.g. `@field:com.x.JsonProperty("a")` to `JsonProperty`. */
    private fun simpleAnnotationName(annotation: String): String =
        annotation.removePrefix("@").substringBefore('(').substringAfter(':').substringAfterLast('.').trim()

    private fun toTypeDeclaration(context: DiscoveryContext, node: SyntaxNode): TypeDeclaration? {
        // A declaration without a type_identifier yields null and is skipped by extractTypes.
        val name = context.sourceText(node.childOfType("type_identifier") ?: return null)
        val modifiers = node.childOfType("modifiers")
        // With no modifiers node the text is empty, so the data check below fails and the class is
        // flagged as not a data class.
        val modifierText = modifiers?.let { context.sourceText(it) }.orEmpty()
        val annotationTexts = modifiers?.children()
            ?.filter { it.type == "annotation" }
            ?.map(context::sourceText)
            ?.toList()
            ?: emptyList()

        // @JsonNaming(SomeStrategy::class) drives the data class's property names.
        val runtimeNaming = annotationTexts.firstOrNull { simpleAnnotationName(it) == "JsonNaming" }
            ?.let { annotation ->
                Regex("""\(\s*(?:value\s*=\s*)?([\w.$:]+)""").find(annotation)?.groupValues?.get(1)
                    ?.let { PropertyNaming.fromJsonNamingArgument(it) }
            }

        // --- Enum -------------------------------------------------------------
        val enumBody = node.childOfType("enum_class_body")
        // A class counts as an enum when it has an enum_class_body; enums return here with no
        // fields and no type parameters.
        if (enumBody != null) {
            // Each entry uses its first property-name annotation with a literal, else its
            // identifier, so `@SerialName("on") ON` gives "on"; entries with neither are dropped.
            val values = enumBody.children()
                .filter { it.type == "enum_entry" }
                .mapNotNull { entry ->
                    (entry.childOfType("modifiers") ?: entry).children()
                        .filter { it.type == "annotation" }
                        .map(context::sourceText)
                        .firstNotNullOfOrNull { annotation ->
                            if (simpleAnnotationName(annotation) in propertyNameAnnotations) {
                                // Both `("x")` and `(value = "x")` capture x; a non-literal
                                // argument yields null, so the search moves on to the next
                                // annotation.
                                argumentValueRegex.find(annotation)?.groupValues?.get(1)
                            } else {
                                null
                            }
                        }
                        ?: entry.childOfType("simple_identifier")?.let { context.sourceText(it) }
                }
            val body = context.sourceText(enumBody)
            // The enum is flagged if JsonValue or JsonCreator appears anywhere in its body text,
            // members included, or if a class-level annotation is in serializationAnnotations;
            // Serializable is not checked on this path.
            val customSerialization =
                Regex("""@(JsonValue|JsonCreator)\b""").containsMatchIn(body) ||
                    annotationTexts.any { simpleAnnotationName(it) in serializationAnnotations }
            return TypeDeclaration(
                name = name,
                platform = platform,
                evidence = context.evidenceOf(node),
                fields = emptyList(),
                issue = if (customSerialization) "Custom serialization on enum $name needs review" else null,
                enumValues = values,
            )
        }

        // --- Data class fields ------------------------------------------------
        val isData = Regex("""\bdata\b""").containsMatchIn(modifierText)
        // The class's annotations sit in its `modifiers`, like those JsonNaming is read from.
        val customSerialization = (modifiers?.children() ?: emptyList())
            .filter { it.type == "annotation" }
            .map(context::sourceText)
            .any {
                val simple = simpleAnnotationName(it)
                // Serializable counts only when its text contains "with", as in
                // `@Serializable(with = X::class)`; a plain @Serializable is not flagged.
                simple in serializationAnnotations ||
                    (simple == "Serializable" && "with" in it)
            }

        // Only each type parameter's identifier is kept, so `T : Any` is recorded as T.
        val typeParameters = (node.childOfType("type_parameters")?.children() ?: emptyList())
            .filter { it.type == "type_parameter" }
            .mapNotNull { context.sourceText(it.childOfType("type_identifier") ?: return@mapNotNull null) }

        // Only primary-constructor parameters become fields; properties declared in the class body
        // are not seen.
        val primaryParams = node.childOfType("primary_constructor")?.let { ctor ->
            ctor.children().filter { it.type == "class_parameter" }
        } ?: emptyList()
        val fields = primaryParams.mapNotNull { param ->
            // Skip constructor parameters that aren't properties (no val/var).
            param.childOfType("binding_pattern_kind") ?: return@mapNotNull null
            // A parameter without a simple_identifier is skipped like one without val/var.
            val fieldName = context.sourceText(param.childOfType("simple_identifier") ?: return@mapNotNull null)
            // If no type node matches, parseType receives an empty string.
            val typeNode = param.childOfType("user_type", "nullable_type", "function_type")
            val typeText = typeNode?.let { context.sourceText(it) }.orEmpty()
            val paramAnnotations = (param.childOfType("modifiers") ?: param).children()
                .filter { it.type == "annotation" }
                .map(context::sourceText)
                .toList()
            // This check runs before naming, so an ignored field is dropped even if it also has a
            // rename annotation.
            if (paramAnnotations.any { simpleAnnotationName(it) in ignoredAnnotations }) return@mapNotNull null
            val serialName = paramAnnotations.firstNotNullOfOrNull { annotation ->
                if (simpleAnnotationName(annotation) in propertyNameAnnotations) {
                    argumentValueRegex.find(annotation)?.groupValues?.get(1)
                } else {
                    null
                }
            }
            // A field is optional only when its parameter has an '=' default value and
            // it has no NotNull/NotBlank/NotEmpty annotation. Nullability doesn't matter: `val b:
            // String?` is required, while `val a: Int = 0` is optional.
            val required = paramAnnotations.any { simpleAnnotationName(it) in validationAnnotations } ||
                param.children().none { it.type == "=" }
            // The serialized name replaces the Kotlin name when present, and renamed records that
            // it did.
            TypeField(
                name = serialName ?: fieldName,
                shape = parseType(typeText),
                required = required,
                renamed = serialName != null,
            )
        }

        // The data-class check comes first, so a non-data class gets only that issue even if it
        // also has custom serialization; its fields are still returned.
        val issue = when {
            !isData -> "Only Kotlin data classes and enums are extracted: $name"
            customSerialization -> "Custom serialization/validation on $name needs review"
            else -> null
        }
        // Only this path sets namingOverride and typeParameters; enum declarations never get them.
        return TypeDeclaration(
            name = name,
            platform = platform,
            evidence = context.evidenceOf(node),
            fields = fields,
            issue = issue,
            typeParameters = typeParameters,
            namingOverride = runtimeNaming,
        )
    }
}
