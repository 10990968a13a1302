/*
 * Scans FastAPI sources held in memory and checks how each endpoint's path, status, summary,
 * parameters, body, dependencies and mount are derived. This covers routers and prefixes included
 * across files, status constants and literals, and parameter markers, with notes and diagnostics
 * wherever a value cannot be resolved.
 */
package com.altatix.apidoc.language.python

import apidoc.scan.ApiScanner
import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class FastApiAdapterTest {
    /**
     * Each pair is a relative path and its text, with the margin removed.
     */
    private fun scan(vararg files: Pair<String, String>) =
        ApiScanner().scan(files.map { (path, text) -> ApiSource(path, text.trimIndent()) })

    @Test
    fun `router prefix, include_router, pydantic body and Depends`() {
        val scan = scan(
            "api/users.py" to """
                from fastapi import APIRouter, Depends, Header, status
                from pydantic import BaseModel
                from .deps import get_db

                def verify_token(x_token: str = Header()):
                    return x_token

                router = APIRouter(prefix="/users", dependencies=[Depends(verify_token)])

                class UserIn(BaseModel):
                    name: str

                @router.post("/{user_id}", status_code=status.HTTP_201_CREATED)
                async def create(user_id: int, user: UserIn, verbose: bool = False, db=Depends(get_db)):
                    '''Create a user.

                    More text.'''
            """,
            "main.py" to """
                from fastapi import FastAPI, WebSocket
                from api.users import router as users_router
                app = FastAPI()
                app.include_router(users_router, prefix="/v1")

                @app.websocket("/ws")
                async def ws(websocket: WebSocket):
                    pass
            """,
        )
        val endpoint = scan.endpoints.single()
        // The include_router prefix /v1 goes before the router's own /users, and HTTP_201_CREATED
        // gives "201".
        assertEquals("POST /v1/users/{user_id} 201", "${endpoint.method} ${endpoint.path} ${endpoint.statusCode}")
        // The summary is only the first line of the docstring.
        assertEquals("Create a user.", endpoint.summary)
        // user_id is in the path, so it is required. verbose has a default, so it is an optional
        // query. x_token comes from the router-level dependency's Header() with no default. db, a
        // Depends, is no parameter.
        assertEquals(
            setOf("user_id path true", "verbose query false", "x_token header true"),
            endpoint.parameters.map { "${it.name} ${it.location} ${it.required}" }.toSet(),
        )
        // The pydantic model with no default becomes a required object body.
        assertEquals("object", endpoint.requestBody?.get("type"))
        assertEquals(true, endpoint.requestBodyRequired)
        // The router-level dependency comes first. get_db is imported from another module, so it
        // is external and gets a note.
        assertEquals(listOf("verify_token router function", "get_db parameter external"),
            endpoint.dependencies.map { "${it.name} ${it.scope} ${it.kind}" })
        assertTrue(endpoint.notes.any { "get_db" in it })
        // The mount records the router variable, the file that declares it, and the combined
        // prefix.
        assertEquals("router api/users.py /v1/users", endpoint.mount?.let { "${it.name} ${it.file} ${it.prefix}" })
        // The websocket route goes into sockets, not endpoints, which is why endpoints above held
        // exactly one.
        assertEquals(listOf("/ws"), scan.sockets.filter { it.framework == "fastapi" }.map { it.path })
    }

    @Test
    fun `status codes from constants, literals and unknown names`() {
        val scan = scan(
            "app.py" to """
                from fastapi import FastAPI, status
                app = FastAPI()

                @app.delete("/a", status_code=status.HTTP_404_NOT_FOUND)
                def a(): pass

                @app.get("/b", status_code=204)
                def b(): pass

                @app.get("/c", status_code=CODE)
                def c(): pass

                @app.get("/d")
                def d(): pass
            """,
        )
        val byPath = scan.endpoints.filter { it.framework == "fastapi" }.associateBy { it.path }
        // The constant name gives 404, the literal 204 stays, the unknown name CODE gives null
        // plus a note, and no status_code gives 200.
        assertEquals(listOf("404", "204", null, "200"), listOf("/a", "/b", "/c", "/d").map { byPath.getValue(it).statusCode })
        assertTrue("Response status is unresolved" in byPath.getValue("/c").notes)
    }

    @Test
    fun `unresolved router prefix and an unknown included router are diagnosed`() {
        val scan = scan(
            "app.py" to """
                from fastapi import FastAPI, APIRouter
                import outside
                app = FastAPI()
                router = APIRouter(prefix=PREFIX)
                app.include_router(router)
                app.include_router(outside.router)

                @router.get("/items")
                def items(): pass
            """,
        )
        // A router whose prefix is an unknown name has its routes dropped with UNRESOLVED_ROUTE. A
        // router from an imported module gives IMPORTED_ROUTER.
        assertTrue(scan.endpoints.none { it.framework == "fastapi" })
        assertEquals(setOf("UNRESOLVED_ROUTE", "IMPORTED_ROUTER"), scan.diagnostics.map { it.code }.toSet())
    }

    @Test
    fun `parameter markers decide location and requirement`() {
        val scan = scan(
            "app.py" to """
                from typing import Annotated
                from fastapi import FastAPI, Query, Body, Form, Request
                app = FastAPI()

                @app.put("/items/{item_id}")
                def put(request: Request, item_id, q: Annotated[str, Query()] = "x", size: int = Query(...),
                        name: str = Body(None), photo: bytes = Form(...), tags: list[str] = []):
                    pass
            """,
        )
        val endpoint = scan.endpoints.single()
        // Request is skipped, and untyped item_id is bound by the path. Annotated Query with a
        // default is optional, and Query(...) is required. Body, Form and list-typed parameters
        // are absent.
        assertEquals(
            listOf("item_id path true", "q query false", "size query true"),
            endpoint.parameters.map { "${it.name} ${it.location} ${it.required}" },
        )
        // Body(None) makes the body optional.
        assertEquals(false, endpoint.requestBodyRequired)
        assertTrue("Form field or upload photo is not described" in endpoint.notes)
        assertTrue("Binding of parameter tags is unresolved" in endpoint.notes)
        // Unresolved pieces give notes, not a scanner failure.
        assertNull(scan.diagnostics.firstOrNull { it.code == "SCANNER_FAILED" })
    }
}
