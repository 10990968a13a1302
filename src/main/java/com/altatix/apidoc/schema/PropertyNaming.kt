package com.altatix.apidoc.schema

/** Jackson's property naming strategies: how a property name is written out, by the strategy's class name. */
enum class PropertyNaming(private val strategy: String) {
    LOWER_CAMEL_CASE("LowerCamelCaseStrategy"),
    UPPER_CAMEL_CASE("UpperCamelCaseStrategy"),
    SNAKE_CASE("SnakeCaseStrategy"),
    UPPER_SNAKE_CASE("UpperSnakeCaseStrategy"),
    LOWER_CASE("LowerCaseStrategy"),
    KEBAB_CASE("KebabCaseStrategy"),
    LOWER_DOT_CASE("LowerDotCaseStrategy"),
    ;

    /** [name] written in this naming, e.g. SNAKE_CASE gives `user_id` for `userId`. */
    fun apply(name: String): String = when (this) {
        LOWER_CAMEL_CASE -> name.replaceFirstChar(Char::lowercaseChar)
        UPPER_CAMEL_CASE -> name.replaceFirstChar(Char::uppercaseChar)
        LOWER_CASE -> name.lowercase()
        SNAKE_CASE -> words(name, '_')
        UPPER_SNAKE_CASE -> words(name, '_').uppercase()
        KEBAB_CASE -> words(name, '-')
        LOWER_DOT_CASE -> words(name, '.')
    }

    /** Lower case, a [separator] before each capital that follows a lower-case letter: `NotFound` -> `not_found`, `OK` -> `ok`. */
    private fun words(name: String, separator: Char): String = buildString {
        name.forEachIndexed { index, char ->
            if (char.isUpperCase() && index > 0 && !name[index - 1].isUpperCase() && name[index - 1] != separator) append(separator)
            append(char.lowercaseChar())
        }
    }

    companion object {
        /** The naming a `@JsonNaming` argument names, e.g. `PropertyNamingStrategies.SnakeCaseStrategy::class`; null when unknown. */
        fun fromJsonNamingArgument(argument: String): PropertyNaming? {
            val strategy = argument.substringBefore("::").substringAfterLast('.').substringAfterLast('$')
            return entries.firstOrNull { it.strategy == strategy }
        }
    }
}
