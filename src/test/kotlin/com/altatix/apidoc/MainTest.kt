/*
 * Runs runApidoc in the same process with captured streams. It checks exit codes and output both
 * for a command given as arguments and for commands read one per line from standard input.
 */
package com.altatix.apidoc

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns the exit code, standard output and standard error. Auto-flushing streams make the
     * text complete by the time it is read.
     */
    private fun run(vararg args: String, input: String = ""): Triple<Int, String, String> {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val code = runApidoc(args.toList(), ByteArrayInputStream(input.toByteArray()), PrintStream(out, true), PrintStream(err, true))
        return Triple(code, out.toString(), err.toString())
    }

    @Test
    fun `commands answer on the command line and one a line from standard input`() {
        Files.writeString(dir.resolve("app.py"), "from flask import Flask\napp = Flask(__name__)\n\n@app.get(\"/ping\")\ndef ping():\n    return \"pong\"\n")
        val (code, out) = run("--folder", dir.toString(), "endpoints")
        assertEquals(0, code)
        assertTrue("\"path\" : \"/ping\"" in out, out)
        val (failed, _, err) = run("--folder", dir.toString(), "export", "xml")
        // A bad format exits with code 1, and the last non-blank error line carries status 400.
        assertEquals(1 to "error 400: API document format must be json or yaml.", failed to err.lines().last { it.isNotBlank() })
        // With no command argument, each input line runs as a command. The output starts with the
        // specs list, empty here, and the caches report counts one entry after endpoints ran.
        val (lines, text) = run("--folder", dir.toString(), input = "specs\nendpoints\ncaches\n")
        assertEquals(0, lines)
        assertTrue(text.startsWith("[ ]") && "\"entries\" : 1" in text, text)
    }
}
