/*
 * Describes the TypeScript and JavaScript language for the scanner. It maps file extensions to
 * language names and resolves type names into `TypeShape`s through `TypeMappings`. It also pulls
 * object-like type declarations out of a parsed file. `extractTypes` walks the top-level nodes of
 * the syntax tree and unwraps export statements. It keeps interfaces, classes and type aliases,
 * and turns their property members into `TypeField`s that `parseType` resolves. It attaches an
 * issue text when a declaration is decorated, inherits, or is not a plain object.
 */
package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeField
import com.altatix.apidoc.language.TypeShape

// --- The TypeScript/JavaScript plugin ---
internal object TypeScriptLanguage : LanguagePlugin {
    override val id = "typescript"
    /**
     * `SvelteKitFramework.accepts` also checks route files against this set.
     */
    val extensions = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs")

    /**
     * `ts`, `mts`, `cts` and any unlisted extension all fall through to `typescript`.
     */
    fun languageFor(extension: String): String = when (extension) {
        "js", "jsx", "mjs", "cjs" -> "javascript"
        "tsx" -> "tsx"
        else -> "typescript"
    }

    /**
     * Passes itself as `resolve`, so any names `TypeMappings` resolves further go back through the
     * same primitives, collection names and wrappers.
     */
    override fun parseType(typeName: String): TypeShape = TypeMappings.resolve(
        typeName = typeName,
        primitives = mapOf(
            "string" to TypeMappings.string(),
            "number" to TypeMappings.number(),
            "boolean" to TypeMappings.boolean(),
        ),
        resolve = { parseType(it) },
        collectionNames = setOf("Array", "ReadonlyArray", "Set"),
        wrappers = setOf("Promise"),
    )

    override fun extractTypes(file: DiscoveryContext): List<TypeDeclaration> =
        file.tree.root.children().map { it.field("declaration") ?: it }
            .filter { it.type in setOf("interface_declaration", "class_declaration", "type_alias_declaration") }
            .mapNotNull { declaration ->
                val name = declaration.field("name")?.let(file::sourceText) ?: return@mapNotNull null
                // Interfaces and classes carry a `body`, while type aliases carry a `value`.
                val body = declaration.field("body") ?: declaration.field("value")
                val members = body?.namedChildren().orEmpty()
                // Only property signatures and public field definitions become fields; any other
                // member type is ignored.
                val fields = members.filter { it.type in setOf("property_signature", "public_field_definition") }
                    .mapNotNull { member ->
                        val fieldName = member.field("name")?.let(file::sourceText) ?: return@mapNotNull null
                        val declarationText = file.sourceText(member).orEmpty()
                        val modifiers = Regex("^(private|protected|static)\\b")
                        // Members whose trimmed text begins with `private`, `protected` or
                        // `static` are left out; `readonly` is not in this list.
                        if (modifiers.containsMatchIn(declarationText.trim())) return@mapNotNull null
                        // Optional only if a `?` comes before the first colon: `name?: string` is
                        // optional, `name: string | undefined` is not.
                        val optional = declarationText.substringBefore(':').contains('?')
                        // A field with an initializer counts as not required even without `?`.
                        val initialized = member.field("value") != null
                        TypeField(
                            name = fieldName,
                            shape = parseType(member.field("type")?.firstNamedChild()?.let(file::sourceText).orEmpty()),
                            required = !optional && !initialized,
                        )
                    }
                // A decorator written before `export` belongs to the export statement.
                val exported = declaration.parent?.takeIf { it.type == "export_statement" }?.children().orEmpty()
                val decorated = (declaration.children() + exported).any { it.type == "decorator" }
                val inherited = declaration.namedChildren().any {
                    it.type in setOf("extends_type_clause", "class_heritage")
                }
                TypeDeclaration(
                    name = name,
                    platform = platform,
                    evidence = file.evidenceOf(declaration),
                    fields = fields,
                    issue = when {
                        decorated -> "Decorated TypeScript DTO $name needs serializer/validator review"
                        inherited -> "Inherited TypeScript fields on $name are unresolved"
                        // Only the first matching case is reported, so a decorated class that also
                        // extends another gets only the decorator issue, and `type Id = string`
                        // gets the plain-object issue because its value is not an object type.
                        body == null || body.type !in setOf("interface_body", "class_body", "object_type") ->
                            "Type alias $name is not a plain object"
                        else -> null
                    },
                )
            }
}
