package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeShape

/** One language's type reader: type text to a shape, and a file's type declarations. */
interface LanguagePlugin {
    /** The language name that [ApiScanner.language] gives for its files. */
    val id: String

    /** The family whose declarations this language's types may name; Java and Kotlin share "jvm". */
    val platform: String get() = id

    fun parseType(expression: String): TypeShape

    fun extractTypes(file: DiscoveryContext): List<TypeDeclaration>
}
