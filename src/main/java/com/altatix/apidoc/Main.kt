/*
 * Parses global options, builds an ApiDocManager over an optional folder, then runs either the
 * command left on the command line or one command per line of standard input. runApidoc reads the
 * leading `--name value` pairs and registers the manager's caches in a CacheRegistry. It then
 * hands each command's words to runCommand, which dispatches on the first word and prints the
 * result. Options parses the words after a command's name. Failures travel as ApiException and
 * become exit code 1, with `error STATUS: message` on the error stream.
 */
package com.altatix.apidoc

import apidoc.scan.ApiException
import apidoc.scan.CacheRegistry
import apidoc.scan.DocumentWriter
import apidoc.scan.FileIndex
import apidoc.scan.ModelEnricher
import apidoc.scan.PrintingTaskNotifier
import apidoc.scan.RevisionStore
import com.altatix.apidoc.stub.StubModelEnricher
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.ApiSpecImportRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.InputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Appended to the messages for an unknown option or command, so the caller sees every command and
 * its arguments.
 */
private const val Usage = """apidoc [--folder DIR] [--model stub] COMMAND [ARGS]
  draft [--title T] [--version V] [--source SPEC] [--enrich]
  export json|yaml [--title T] [--version V]
  endpoints | routes | file PATH | specs | fingerprint | caches
  import NAME FILE | describe SPEC METHOD PATH | compare BASE HEAD"""

/** `apidoc [--folder DIR] [--model stub] COMMAND [ARGS]`; with no COMMAND, one command a line from standard input. */
fun main(args: Array<String>) {
    exitProcess(runApidoc(args.toList(), System.`in`, System.out, System.err))
}

/** Runs the command in [args], or each line of [input] when there is none; the exit code. */
fun runApidoc(args: List<String>, input: InputStream, out: PrintStream, err: PrintStream): Int {
    var folder: Path? = null
    var model: ModelEnricher? = null
    var at = 0
    // Global options end at the first word without `--`, so `apidoc --folder src routes` sets the
    // folder and runs routes; options after the command name belong to that command.
    while (at < args.size && args[at].startsWith("--")) {
        val value = args.getOrNull(at + 1)
        when {
            // The missing-value check comes first, so a trailing `--folder` or an unknown trailing
            // option both fail here with the usage text.
            value == null -> return fail(err, ApiException(400, "${args[at]} needs a value.\n$Usage"))
            args[at] == "--folder" -> folder = Paths.get(value)
            args[at] == "--model" && value == "stub" -> model = StubModelEnricher()
            args[at] == "--model" -> return fail(err, ApiException(400, "The only model is stub."))
            else -> return fail(err, ApiException(400, "Unknown option ${args[at]}.\n$Usage"))
        }
        // Each global option takes two words, its name and its value.
        at += 2
    }
    // Without `--folder` the manager runs with no document writer and no revision store, since
    // both are built from the folder.
    if (folder != null && !Files.isDirectory(folder)) return fail(err, ApiException(404, "$folder is not a folder."))
    val manager = ApiDocManager(
        FileIndex(folder),
        PrintingTaskNotifier(err),
        model,
        writer = folder?.let(::DocumentWriter),
        revisions = folder?.let(RevisionStore::open),
    )
    val registry = CacheRegistry()
    // Caches are registered before any command runs, so the `caches` command can report their
    // entry counts.
    manager.registerCaches(registry)
    // Words left after the options form a single command, and its exit code is returned directly.
    if (at < args.size) return runCommand(manager, registry, args.subList(at, args.size), out, err)
    var code = 0
    input.bufferedReader().lineSequence().forEach { line ->
        val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()
        // Blank lines are skipped; a failing line does not stop later lines, and the highest exit
        // code wins, so one failure makes the run end with 1.
        if (words.isNotEmpty()) code = maxOf(code, runCommand(manager, registry, words, out, err))
    }
    return code
}

/**
 * Shared by every command except export, with indented output.
 */
private val json = jacksonObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

private fun fail(err: PrintStream, failure: ApiException): Int {
    err.println("error ${failure.status}: ${failure.message}")
    return 1
}

/** One command: its result as JSON on [out] (export: the document's text); 1 after an error. */
private fun runCommand(manager: ApiDocManager, registry: CacheRegistry, words: List<String>, out: PrintStream, err: PrintStream): Int {
    // The caller guarantees `words` is non-empty, so `words[0]` is always the command name.
    val options = Options(words.drop(1))
    return try {
        val result: Any? = runBlocking {
            when (words[0]) {
                "draft" -> manager.generateDraft(options.request(options.value("--source"), options.flag("--enrich")))
                "export" -> manager.exportDocument(options.request(null, false), options.argument(0, "export json|yaml"))
                "endpoints" -> manager.listEndpoints()
                "routes" -> manager.listRoutes()
                "file" -> manager.routesForFile(options.argument(0, "file PATH"))
                "specs" -> manager.listSpecFiles()
                "import" -> {
                    val file = Paths.get(options.argument(1, "import NAME FILE"))
                    // An unreadable import file becomes a 404 ApiException, so it is reported like
                    // any other command failure.
                    val text = runCatching { Files.readString(file) }.getOrElse { throw ApiException(404, "$file cannot be read.") }
                    manager.importSpec(ApiSpecImportRequest(options.argument(0, "import NAME FILE"), text))
                }
                "describe" -> manager.describeEndpoint(
                    OperationDescriptionRequest(
                        options.argument(0, "describe SPEC METHOD PATH"),
                        options.argument(1, "describe SPEC METHOD PATH"),
                        options.argument(2, "describe SPEC METHOD PATH"),
                    ),
                )
                "compare" -> manager.compareContracts(options.argument(0, "compare BASE HEAD"), options.argument(1, "compare BASE HEAD"))
                "fingerprint" -> manager.fingerprint()
                "caches" -> registry.entryCounts().map { (label, entries) -> mapOf("label" to label, "entries" to entries) }
                else -> throw ApiException(400, "Unknown command ${words[0]}.\n$Usage")
            }
        }
        // Export prints the document's text as it is, with no trailing newline; every other result
        // is serialized to indented JSON on its own line.
        if (words[0] == "export") out.print(result) else out.println(json.writeValueAsString(result))
        out.flush()
        0
    } catch (failure: ApiException) {
        fail(err, failure)
    }
}

/** A command's words after its name: `--name value` options, `--flag` flags and positional arguments. */
private class Options(words: List<String>) {
    private val values = hashMapOf<String, String>()
    private val flags = hashSetOf<String>()
    private val arguments = arrayListOf<String>()

    init {
        var at = 0
        while (at < words.size) {
            val word = words[at++]
            when {
                // Only the names in flagNames stand alone; any other `--` word takes the next word
                // as its value, and a repeated option keeps the last value.
                word in flagNames -> flags.add(word)
                word.startsWith("--") -> values[word] = words.getOrNull(at++) ?: throw ApiException(400, "$word needs a value.")
                else -> arguments.add(word)
            }
        }
    }

    fun value(name: String): String? = values[name]

    fun flag(name: String): Boolean = name in flags

    /**
     * A missing positional argument fails with status 400 and that command's usage line.
     */
    fun argument(index: Int, usage: String): String = arguments.getOrNull(index) ?: throw ApiException(400, "Usage: $usage")

    fun request(sourceFile: String?, enrich: Boolean): ApiDocRequest {
        val defaults = ApiDocRequest()
        // An absent `--title` or `--version` falls back to ApiDocRequest's defaults, giving "API"
        // and "1.0.0".
        return ApiDocRequest(value("--title") ?: defaults.title, value("--version") ?: defaults.version, sourceFile, enrich)
    }

    private companion object {
        val flagNames = setOf("--enrich")
    }
}
