/*
 * Tests Django URL-conf resolution. Includes are followed across files and carry their path prefix
 * and the app_name namespace, views are resolved to their HTTP methods, and path converters become
 * typed parameters. The second test shows that regex routes, includes of modules the scan has no
 * file for, and include cycles all become diagnostics instead of endpoints.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DjangoEndpointScannerTest {
    /**
     * Only endpoints attributed to django are kept, but diagnostics from the whole scan remain.
     * The empty-diagnostics check therefore covers every scanner's output.
     */
    private fun django(vararg sources: Pair<String, String>) =
        ApiScanner().scan(sources.map { (path, text) -> ApiSource(path, text.trimIndent()) })
            .let { scan -> scan.copy(endpoints = scan.endpoints.filter { it.framework == "django" }) }

    @Test
    fun `include carries its prefix and namespace, and path converters become typed parameters`() {
        val scan = django(
            "urls.py" to """
                from django.urls import include, path

                urlpatterns = [
                    path("api/", include("shop.urls")),
                ]
            """,
            "shop/urls.py" to """
                from django.urls import path
                from . import views

                app_name = "shop"
                urlpatterns = [
                    path("items/<int:pk>/", views.item_detail, name="item"),
                    path("orders/", views.OrderView.as_view()),
                    path("carts/", views.CartView.as_view()),
                ]
            """,
            "shop/views.py" to """
                from django.urls import reverse
                from django.views import View
                from django.views.decorators.http import require_http_methods
                from rest_framework.views import APIView

                @require_http_methods(["GET", "DELETE"])
                def item_detail(request, pk):
                    return None

                class OrderView(View):
                    def get(self, request):
                        return None

                    def post(self, request):
                        return None

                class BaseCartView(APIView):
                    def get(self, request):
                        return None

                class CartView(BaseCartView):
                    def put(self, request):
                        return None
            """,
        )
        // The methods come from three places. require_http_methods lists GET and DELETE for the
        // function view, and OrderView answers the get and post it defines. CartView adds put to
        // the get it inherits from BaseCartView.
        assertEquals(
            setOf(
                "GET /api/items/{pk}/", "DELETE /api/items/{pk}/", "GET /api/orders/", "POST /api/orders/",
                "GET /api/carts/", "PUT /api/carts/",
            ),
            scan.endpoints.map { "${it.method} ${it.path}" }.toSet(),
        )
        // The name joins namespace and route name as shop:item. The source is the urls file that
        // declares the route, not the root conf that includes it, and <int:pk> gives an integer
        // schema.
        val item = scan.endpoints.first { it.method == "GET" && it.path.startsWith("/api/items") }
        assertEquals("shop:item", item.name)
        assertEquals("shop/urls.py", item.source.file)
        assertEquals(listOf("pk" to "integer"), item.parameters.map { it.name to it.schema?.get("type") })
        assertEquals(emptyList(), scan.diagnostics)
    }

    @Test
    fun `regex routes, unresolvable includes and include cycles are reported, not guessed`() {
        val scan = django(
            "urls.py" to """
                from django.urls import include, path, re_path
                from . import views

                urlpatterns = [
                    re_path(r"^old/(?P<pk>\d+)/$", views.page),
                    path("legacy/", include("missing.urls")),
                    path("loop/", include("loop.urls")),
                ]
            """,
            "loop/urls.py" to """
                from django.urls import include, path

                urlpatterns = [path("again/", include("loop.urls"))]
            """,
        )
        // No endpoint is guessed from any of the three routes. The regex route and the missing
        // include are reported on their own lines of urls.py, before the cycle diagnostic.
        assertEquals(emptyList(), scan.endpoints)
        assertEquals(
            listOf("UNRESOLVED_ROUTE" to 5, "UNRESOLVED_INCLUDE" to 6, "URL_INCLUDE_CYCLE" to 1),
            scan.diagnostics.map { it.code to it.source?.startLine },
        )
    }
}
