/*
 * Scans Go sources held in memory and checks the endpoints found for gin and chi routers and
 * net/http mux patterns. It also checks group prefixes, path parameters, statuses and request
 * bodies read from handlers, plus the notes and diagnostics for routes whose prefix or method is
 * unknown.
 */
package com.altatix.apidoc.language.go

import apidoc.scan.ApiScanner
import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

class GoAdapterTest {
    /**
     * Every test scans a single file named main.go, with its margin removed by trimIndent.
     */
    private fun scan(text: String) = ApiScanner().scan(listOf(ApiSource("main.go", text.trimIndent())))

    @Test
    fun `gin router groups add their prefixes and handlers give bodies and statuses`() {
        val scan = scan(
            """
            package main

            import (
                "net/http"
                "github.com/gin-gonic/gin"
            )

            type User struct { Name string }

            func main() {
                r := gin.Default()
                api := r.Group("/api")
                v1 := api.Group("/v1")
                v1.GET("/users/:id", func(c *gin.Context) { c.JSON(http.StatusOK, User{}) })
                v1.POST("/users", createUser)
            }

            func createUser(c *gin.Context) {
                var req User
                c.ShouldBindJSON(&req)
                c.JSON(http.StatusCreated, User{})
            }
            """,
        )
        // Group prefixes chain, /api then /v1, and :id becomes {id}.
        assertEquals(setOf("GET /api/v1/users/{id}", "POST /api/v1/users"), scan.endpoints.map { "${it.method} ${it.path}" }.toSet())
        val get = scan.endpoints.single { it.method == "GET" }
        assertEquals("gin", get.framework)
        // http.StatusOK gives "200". For the POST, the named handler createUser is followed:
        // StatusCreated gives "201", and ShouldBindJSON gives a request body.
        assertEquals("200", get.statusCode)
        assertEquals(listOf("id"), get.parameters.map { it.name })
        val post = scan.endpoints.single { it.method == "POST" }
        assertEquals("201", post.statusCode)
        assertNotNull(post.requestBody)
    }

    @Test
    fun `chi sub-routers, router parameters and net-http patterns`() {
        val scan = scan(
            """
            package main

            import (
                "net/http"
                "github.com/go-chi/chi/v5"
            )

            func main() {
                r := chi.NewRouter()
                r.Route("/admin", func(r chi.Router) { r.Delete("/cache", purge) })
                mux := http.NewServeMux()
                mux.HandleFunc("GET /health", health)
                mux.HandleFunc("/any", health)
            }

            func mount(r chi.Router) { r.Get("/mounted", health) }
            """,
        )
        // "/any" names no method, so it yields no endpoint, only the single UNRESOLVED_METHOD
        // diagnostic. Route's prefix is joined to the Delete inside it.
        assertEquals(
            setOf("DELETE /admin/cache", "GET /health", "GET /mounted"),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        // mount gets its router as a parameter, so its prefix is unknown. The route is kept with
        // exactly one note about the caller prefix.
        assertEquals(1, scan.endpoints.single { it.path == "/mounted" }.notes.count { "caller prefix" in it })
        assertEquals(listOf("UNRESOLVED_METHOD"), scan.diagnostics.map { it.code })
    }
}
