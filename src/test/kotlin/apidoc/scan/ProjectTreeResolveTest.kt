/*
 * Checks how ProjectTree turns type names into JSON schema maps across Python, TypeScript, Java,
 * Kotlin and Go sources. Each test builds a tree from inline files, resolves a type name as seen
 * from a given file and walks the resulting nested maps with the at helper. The tests cover
 * aliases, naming strategies, defaults, nullability, enums, generics, pointers, recursion, and the
 * cases that come back marked with x-unresolved.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProjectTreeResolveTest {
    /**
     * Each source is parsed into a SourceTree in the language ApiScanner picks from its path; the
     * !! makes a path with no known language throw here. The second list gives the per-language
     * type extractors the tree uses.
     */
    private fun project(vararg sources: Pair<String, String>) = ProjectTree(
        sources.map { (path, text) -> ApiSource(path, text.trimIndent()) }
            .map { DiscoveryContext(it, SourceTree(ApiScanner.language(it.path)!!, it.text)) },
        listOf(PythonLanguage, TypeScriptLanguage, JavaLanguage, KotlinTypeExtractor, GoLanguage),
    )

    /**
     * Walks nested schema maps one key at a time; a missing key or a non-map value fails the cast
     * and so fails the test.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.at(vararg keys: String): Map<String, Any?> =
        keys.fold(this) { schema, key -> schema[key] as Map<String, Any?> }

    /**
     * Shared by the next two tests: the first resolves it directly and the second appends a
     * FastAPI app to it.
     */
    private val pydantic = """
        from enum import Enum
        from typing import Dict, List, Optional
        from pydantic import BaseModel, Field

        class Role(str, Enum):
            ADMIN = "admin"
            USER = "user"

        class User(BaseModel):
            id: int
            name: str = Field(..., alias="userName", description="Display name")
            role: Role
            tags: List[str] = []
            nickname: Optional[str] = None
            scores: Dict[str, float]
    """

    @Test
    fun `a pydantic model resolves to an object with aliases, enums and defaults`() {
        val user = project("models.py" to pydantic).resolve("User", "models.py")
        assertEquals("object", user["type"])
        assertEquals("User", user["title"])
        // Fields with a default (tags, nickname) are not required. Field(...) with an ellipsis
        // keeps name required, but it appears under its alias userName.
        assertEquals(listOf("id", "userName", "role", "scores"), user["required"])
        assertEquals(mapOf("type" to "integer"), user.at("properties", "id"))
        assertEquals(mapOf("type" to "string", "description" to "Display name"), user.at("properties", "userName"))
        assertEquals(listOf("admin", "user"), user.at("properties", "role")["enum"])
        // The [] default is kept as an empty list under "default".
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string"), "default" to emptyList<Any>()), user.at("properties", "tags"))
        // Optional[str] adds nullable true, and the None default is kept as a null default.
        assertEquals(mapOf("type" to "string", "nullable" to true, "default" to null), user.at("properties", "nickname"))
        // Dict[str, float] becomes an object whose additionalProperties are numbers.
        assertEquals(mapOf("type" to "number"), user.at("properties", "scores", "additionalProperties"))
    }

    @Test
    fun `a pydantic body reaches the endpoint through the scanner`() {
        // The models are trimmed before the FastAPI lines are appended so the whole file is at the
        // same indent, and the body parameter user: User refers to the model above.
        val app = pydantic.trimIndent() + "\nfrom fastapi import FastAPI\napp = FastAPI()\n\n@app.post(\"/users\")\ndef create(user: User):\n    return user\n"
        val endpoint = ApiScanner().scan(listOf(ApiSource("models.py", app))).endpoints.single()
        // The scanner resolves the body type through the same model, so the body schema is titled
        // User.
        assertEquals("User", endpoint.requestBody?.get("title"))
    }

    @Test
    fun `an exported TypeScript interface resolves through Promise and arrays`() {
        val tree = project(
            "src/api.ts" to """
                export interface Order { id: number; note?: string; items: Array<Item>; }
                interface Item { sku: string }
            """,
        )
        // Resolving from another file still finds the exported Order, and Promise<Order> unwraps
        // to Order. note? is optional, so it is left out of required.
        val order = tree.resolve("Promise<Order>", "src/routes.ts")
        assertEquals(listOf("id", "items"), order["required"])
        assertEquals(mapOf("type" to "string"), order.at("properties", "note"))
        // Array<Item> becomes an array whose items resolve to the unexported Item in the same
        // file.
        assertEquals("Item", order.at("properties", "items", "items")["title"])
        // Item[] resolves from a .tsx file into an array of Item.
        assertEquals(listOf("sku"), tree.resolve("Item[]", "src/page.tsx").at("items")["required"])
        val tagged = project("src/tagged.ts" to "@Entity()\nexport class TaggedDto { tag: string; }").resolve("TaggedDto", "src/a.ts")
        // A decorated class gets no properties here; it is marked unresolved with a message asking
        // for serializer and validator review.
        assertEquals("Decorated TypeScript DTO TaggedDto needs serializer/validator review", tagged["x-unresolved"])
    }

    @Test
    fun `a Java record resolves with list and map components`() {
        val account = project(
            "src/Account.java" to "public record Account(long id, String email, List<String> roles, Map<String, Integer> limits) {}",
        ).resolve("Account", "src/AccountController.java")
        // Property order follows the record's component order.
        assertEquals(listOf("id", "email", "roles", "limits"), account.at("properties").keys.toList())
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "string")), account.at("properties", "roles"))
        assertEquals(mapOf("type" to "integer"), account.at("properties", "limits", "additionalProperties"))
        assertNull(account["x-unresolved"])
    }

    @Test
    fun `a Kotlin data class follows its naming strategy and binds type arguments`() {
        val tree = project(
            "src/Profile.kt" to """
                @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
                data class Profile(@JsonProperty("ID") val userId: Long, val displayName: String?, val lastSeen: Int = 0, val status: Status)
                enum class Status { @SerialName("on") ONLINE, OFFLINE }
                data class Page<T>(val items: List<T>, val total: Int)
                data class Nick(val nick: Optional<String>)
                data class Tag(@JsonProperty(value = "tag_name") val name: String)
            """,
        )
        val profile = tree.resolve("Profile", "src/Routes.kt")
        // SnakeCaseStrategy turns displayName into display_name and lastSeen into last_seen, while
        // @JsonProperty("ID") overrides the strategy for userId.
        assertEquals(listOf("ID", "display_name", "last_seen", "status"), profile.at("properties").keys.toList())
        // last_seen has a default value, so it is not required; display_name is nullable but has
        // no default, so it stays required.
        assertEquals(listOf("ID", "display_name", "status"), profile["required"])
        assertEquals(true, profile.at("properties", "display_name")["nullable"])
        // @SerialName("on") renames ONLINE, while OFFLINE keeps its constant name.
        assertEquals(listOf("on", "OFFLINE"), profile.at("properties", "status")["enum"])
        val page = tree.resolve("Page<Profile>", "src/Routes.kt")
        // A generic instance such as Page<Profile> has no title, and T in items is bound to
        // Profile.
        assertNull(page["title"])
        assertEquals("Profile", page.at("properties", "items", "items")["title"])
        // Optional<String> becomes a nullable string.
        assertEquals(mapOf("type" to "string", "nullable" to true), tree.resolve("Nick", "src/Routes.kt").at("properties", "nick"))
        // @JsonProperty with a named value argument renames the field just like the positional
        // form.
        assertEquals(listOf("tag_name"), tree.resolve("Tag", "src/Routes.kt")["required"])
    }

    @Test
    fun `a Go struct follows its json tags`() {
        val pets = project(
            "pets.go" to """
                package pets
                type Pet struct {
                	ID    int64  `json:"id"`
                	Name  string `json:"name,omitempty"`
                	Owner *Owner `json:"owner"`
                	Count int    `json:"count,string"`
                	Skip  string `json:"-"`
                	secret string
                }
                type Owner struct { Email string }
            """,
        ).resolve("[]Pet", "handlers.go")
        val pet = pets.at("items")
        // Names come from json tags; "-" drops Skip, and the unexported field secret is skipped.
        assertEquals(listOf("id", "name", "owner", "count"), pet.at("properties").keys.toList())
        // omitempty makes name not required, while the other tagged fields are required.
        assertEquals(listOf("id", "owner", "count"), pet["required"])
        // The ",string" option makes the int64 count a string.
        assertEquals(mapOf("type" to "string"), pet.at("properties", "count"))
        // The *Owner pointer becomes an allOf wrapper. Owner has no tags, so its field keeps the
        // Go name Email and is required.
        assertEquals(listOf("Email"), (pet.at("properties", "owner")["allOf"] as List<*>).map { (it as Map<*, *>)["required"] }.single())
    }

    @Test
    fun `unknown names, wide unions and plain classes are marked unresolved`() {
        val tree = project(
            "models.py" to """
                class Plain:
                    pass
            """,
        )
        // Each of these comes back with an x-unresolved key: a missing name, a union of two types,
        // a class with no model base, and a file with no known language.
        assertTrue("x-unresolved" in tree.resolve("Missing", "models.py"))
        assertTrue("x-unresolved" in tree.resolve("Union[int, str]", "models.py"))
        assertTrue("x-unresolved" in tree.resolve("Plain", "models.py"))
        assertTrue("x-unresolved" in tree.resolve("Plain", "README.md"))
        // A Literal of strings becomes a string enum.
        assertEquals(mapOf("type" to "string", "enum" to listOf("a", "b")), tree.resolve("Literal['a', 'b']", "models.py"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `a recursive type refers back to itself`() {
        val node = project(
            "tree.py" to """
                from pydantic import BaseModel
                class Node(BaseModel):
                    name: str
                    children: list["Node"] = []
            """,
        ).resolve("Node | None", "tree.py")
        // "Node | None" becomes a nullable wrapper holding the Node schema in a single-entry
        // allOf.
        assertEquals(true, node["nullable"])
        val inner = (node["allOf"] as List<*>).single() as Map<String, Any?>
        // The self-reference inside children is a $ref to the component schema rather than an
        // inlined copy, so resolving does not recurse forever. The \$ escape keeps Kotlin from
        // reading $ref as a template.
        assertEquals(mapOf("\$ref" to "#/components/schemas/Node"), inner.at("properties", "children", "items"))
    }
}
