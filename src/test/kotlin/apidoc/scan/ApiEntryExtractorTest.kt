/*
 * Checks that ApiEntryExtractor finds entry points that aren't HTTP routes: message listeners,
 * GraphQL resolvers, CLI commands, schedules and gRPC service implementations, in Java, Kotlin,
 * Python, TypeScript and Go. Each case parses one source into a DiscoveryContext, using the
 * language ApiScanner picks from the path. It then compares the whole set of (kind, name, target)
 * triples, so an extra entry fails the test as surely as a missing one.
 */
package apidoc.scan

import com.altatix.apidoc.ApiSource
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ApiEntryExtractorTest {
    /**
     * Results go into a set, so the order of discovery doesn't matter and duplicates collapse. The
     * !! makes a path whose extension has no language throw here instead of yielding an empty
     * result.
     */
    private fun entries(path: String, text: String): Set<Triple<String, String, String?>> {
        val source = ApiSource(path, text.trimIndent())
        val context = DiscoveryContext(source, SourceTree(ApiScanner.language(path)!!, source.text))
        return ApiEntryExtractor.collectEntries(context).map { Triple(it.kind, it.name, it.target) }.toSet()
    }

    @Test
    fun `jvm annotations and supertypes give jobs, resolvers, commands and rpc services`() {
        // Java case: the Kafka topic becomes the job's target and the resolver's target is the
        // GraphQL root "query". Extending GreeterGrpc.GreeterImplBase gives a service named
        // Greeter with no target.
        assertEquals(
            setOf(
                Triple("job", "onOrder", "orders"),
                Triple("graphql", "bookById", "query"),
                Triple("rpc-serves", "Greeter", null),
            ),
            entries(
                "src/Handlers.java",
                """
                class Handlers extends GreeterGrpc.GreeterImplBase {
                    @KafkaListener(topics = "orders")
                    public void onOrder(String message) {}

                    @QueryMapping
                    public Book bookById(String id) { return null; }
                }
                """,
            ),
        )
        // Kotlin case: the command name is taken from the class, so CreateUserCommand gives
        // create-user. The cron string becomes the scheduled entry's target.
        assertEquals(
            setOf(Triple("command", "create-user", null), Triple("scheduled", "nightly", "0 0 * * *")),
            entries(
                "src/Jobs.kt",
                """
                class CreateUserCommand : CliktCommand()

                class Jobs {
                    @Scheduled(cron = "0 0 * * *")
                    fun nightly() {}
                }
                """,
            ),
        )
    }

    @Test
    fun `decorators and calls give entries in python, typescript and go`() {
        // Python case: a bare @shared_task gives a job with no target, and the
        // add_GreeterServicer_to_server call names the service Greeter.
        assertEquals(
            setOf(Triple("job", "send_email", null), Triple("rpc-serves", "Greeter", null)),
            entries(
                "tasks.py",
                """
                @shared_task
                def send_email():
                    pass

                add_GreeterServicer_to_server(Greeter(), server)
                """,
            ),
        )
        // TypeScript case: only the first word of "greet <name>" is kept. A BullMQ Worker's queue
        // name is the job name, with a fixed target, and the @Cron expression is the target of the
        // decorated method.
        assertEquals(
            setOf(
                Triple("command", "greet", null),
                Triple("job", "emails", "BullMQ worker"),
                Triple("scheduled", "handle", "0 * * * *"),
            ),
            entries(
                "src/jobs.ts",
                """
                import { Worker } from "bullmq";
                program.command("greet <name>");
                new Worker("emails", async () => {});
                class Tasks {
                    @Cron("0 * * * *")
                    handle() {}
                }
                """,
            ),
        )
        // Go case: cobra's Use "greet [name]" is also cut to greet, and RegisterGreeterServer
        // yields the Greeter service.
        assertEquals(
            setOf(Triple("command", "greet", null), Triple("rpc-serves", "Greeter", null)),
            entries(
                "main.go",
                """
                package main

                func cmd() *cobra.Command { return &cobra.Command{Use: "greet [name]"} }

                func main() { pb.RegisterGreeterServer(s, &server{}) }
                """,
            ),
        )
    }
}
