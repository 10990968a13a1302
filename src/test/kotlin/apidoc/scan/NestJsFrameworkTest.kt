/*
 * Checks that a NestJS controller in TypeScript becomes endpoints with joined paths, decorated
 * parameters, body and response schemas and status codes. The single test scans one file and
 * indexes the endpoints by "METHOD path" so each one can be picked out and checked. A mapping
 * decorator whose path argument is a name gives a diagnostic instead of an endpoint.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class NestJsFrameworkTest {
    @Test
    fun `nest controller paths, parameter decorators, body and return types and status codes`() {
        val result = ApiScanner().scan(listOf(ApiSource("users.controller.ts", """
            import { Body, Controller, Delete, Get, HttpCode, Param, Post, Query } from '@nestjs/common';
            class CreateUserDto { name: string; }
            interface UserDto { id: string; name: string; }

            @Controller('users')
            export class UsersController {
              @Get(':id')
              find(@Param('id') id: string, @Query('fields') fields: string): Promise<UserDto> { return null; }

              @Post()
              create(@Body() body: CreateUserDto): UserDto { return null; }

              @Delete(':id')
              @HttpCode(204)
              remove(@Param('id') id: string) {}

              @Get(path)
              dynamic() {}
            }
        """.trimIndent())))
        // Keys have the form "GET /users/{id}"; with duplicate keys associateBy would keep only
        // the last endpoint.
        val byRoute = result.endpoints.associateBy { "${it.method} ${it.path}" }
        // 'users' gains a leading slash and ':id' becomes {id}. @Get(path) has a name rather than
        // a literal, so it gives no endpoint.
        assertEquals(setOf("GET /users/{id}", "POST /users", "DELETE /users/{id}"), byRoute.keys)
        val find = byRoute.getValue("GET /users/{id}")
        // An @Param parameter is required while an @Query one is not.
        assertEquals(listOf("id path true", "fields query false"), find.parameters.map { "${it.name} ${it.location} ${it.required}" })
        // The Promise<UserDto> return type is unwrapped to the UserDto interface's properties.
        assertEquals(setOf("id", "name"), (find.response?.get("properties") as Map<*, *>).keys)
        assertEquals("200", find.statusCode)
        val create = byRoute.getValue("POST /users")
        assertEquals(setOf("name"), (create.requestBody?.get("properties") as Map<*, *>).keys)
        // POST defaults to 201 while GET defaults to 200; @HttpCode(204) on remove overrides the
        // default for DELETE.
        assertEquals("201", create.statusCode)
        assertEquals("204", byRoute.getValue("DELETE /users/{id}").statusCode)
        // The only diagnostic expected comes from @Get(path).
        assertEquals(listOf("UNRESOLVED_MAPPING"), result.diagnostics.map { it.code })
    }
}
