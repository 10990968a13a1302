/*
 * Checks that websocket routes are found in Kotlin, Java and Python files scanned together. Every
 * socket is reduced to "file:path", and both lists are sorted so that the order in which sources
 * are scanned does not matter.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class SocketDiscoveryTest {
    @Test
    fun `websocket routes are found in every language`() {
        val scan = ApiScanner().scan(
            listOf(
                ApiSource(
                    "src/Chat.kt",
                    """
                    import io.ktor.server.websocket.*
                    const val CHAT = "/chat"
                    fun Route.chat() { webSocket("${'$'}CHAT/{room}") { } }
                    """.trimIndent(),
                ),
                ApiSource(
                    "src/Echo.java",
                    """
                    @ServerEndpoint("/ws/echo")
                    public class Echo {}
                    """.trimIndent(),
                ),
                ApiSource(
                    "app.py",
                    """
                    @app.websocket("/ws")
                    async def ws(socket):
                        pass
                    app.add_websocket_route("/live", handler)
                    """.trimIndent(),
                ),
                ApiSource(
                    "live.py",
                    """
                    from fastapi import APIRouter, FastAPI
                    app = FastAPI()
                    router = APIRouter(prefix="/live")
                    @router.websocket("/ws/{room}")
                    async def room(websocket, room: str):
                        pass
                    app.include_router(router, prefix="/api")
                    """.trimIndent(),
                ),
            ),
        )
        // The Kotlin path fills in the const CHAT through "${'$'}CHAT". The Java path comes from
        // @ServerEndpoint on a class, and app.py gives one socket from the decorator and one from
        // add_websocket_route. live.py joins the include prefix "/api", the router prefix "/live"
        // and "/ws/{room}".
        assertEquals(
            listOf("src/Chat.kt:/chat/{room}", "src/Echo.java:/ws/echo", "app.py:/ws", "app.py:/live", "live.py:/api/live/ws/{room}").sorted(),
            scan.sockets.map { "${it.source.file}:${it.path}" }.sorted(),
        )
    }
}
