/*
 * Checks how Django REST framework routers expand a registered viewset into endpoints.
 * ModelViewSet gives list and detail routes, each @action adds a route, lookup_field names the
 * detail placeholder, the basename forms route names, and DefaultRouter adds an api root. Both
 * tests scan one shared views module together with the urls text each test supplies.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DrfRoutersTest {
    /**
     * lookup_field gives the {username} placeholder. set_password is a detail action with a custom
     * url_path and POST, while recent is a list-level action that defaults to GET.
     */
    private val views = ApiSource(
        "api/views.py",
        """
        from rest_framework import viewsets
        from rest_framework.decorators import action

        class UserViewSet(viewsets.ModelViewSet):
            lookup_field = "username"

            @action(detail=True, methods=["post"], url_path="set-password")
            def set_password(self, request, username=None):
                return None

            @action(detail=False)
            def recent(self, request):
                return None
        """.trimIndent(),
    )

    private fun scan(urls: String) =
        ApiScanner().scan(listOf(ApiSource("api/urls.py", urls.trimIndent()), views))

    @Test
    fun `a DefaultRouter gives a ModelViewSet's routes, its actions and the api root`() {
        val scan = scan(
            """
            from django.urls import include, path
            from rest_framework.routers import DefaultRouter
            from .views import UserViewSet

            router = DefaultRouter()
            router.register(r"users", UserViewSet, basename="user")

            urlpatterns = [path("api/", include(router.urls))]
            """,
        )
        // Order is checked exactly: list routes, then list-level actions, then detail routes and
        // detail actions, with the root last. Names are the basename plus a suffix, for example
        // user-list or user-set-password.
        assertEquals(
            listOf(
                "GET /api/users/ user-list", "POST /api/users/ user-list",
                "GET /api/users/recent/ user-recent",
                "GET /api/users/{username}/ user-detail", "PUT /api/users/{username}/ user-detail",
                "PATCH /api/users/{username}/ user-detail", "DELETE /api/users/{username}/ user-detail",
                "POST /api/users/{username}/set-password/ user-set-password",
                "GET /api/ api-root",
            ),
            scan.endpoints.map { "${it.method} ${it.path} ${it.name}" },
        )
        // Every endpoint, the api root included, records a router mount.
        assertEquals(setOf("router"), scan.endpoints.map { it.mount?.kind }.toSet())
        assertEquals(emptyList(), scan.diagnostics)
    }

    @Test
    fun `trailing_slash False drops the slash, merged registries count, and regex prefixes or unknown viewsets are reported`() {
        val scan = scan(
            """
            from rest_framework.routers import SimpleRouter
            from .views import UserViewSet

            router = SimpleRouter(trailing_slash=False)
            router.register("users", UserViewSet)
            router.register(r"^legacy/(?P<id>\d+)", UserViewSet)
            router.register("others", OtherViewSet)
            extra = SimpleRouter()
            extra.register("people", UserViewSet)
            router.registry.extend(extra.registry)

            urlpatterns = router.urls
            """,
        )
        // trailing_slash=False removes the final slash, so /users/ becomes /users. The extra
        // registry merged by extend() contributes /people, and paths under /people/ are filtered
        // out so that only its list route is checked.
        assertEquals(
            setOf("/users", "/users/recent", "/users/{username}", "/users/{username}/set-password", "/people"),
            scan.endpoints.map { it.path }.filter { !it.startsWith("/people/") }.toSet(),
        )
        // The regex prefix registration gives UNSUPPORTED_PATH, and OtherViewSet, which is neither
        // imported nor defined, gives UNRESOLVED_ROUTE, in that order.
        assertEquals(listOf("UNSUPPORTED_PATH", "UNRESOLVED_ROUTE"), scan.diagnostics.map { it.code })
    }
}
