package apidoc.scan

import com.altatix.client.response.FileTextResponse
import com.altatix.codewriter.Author
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Reads and writes documents among the files of [root], by absolute path. A file's version is the
 * SHA-256 of its bytes, so an update made against an older read is refused.
 */
class DocumentWriter(root: Path) {
    private val root = root.toAbsolutePath().normalize()

    fun read(absolutePath: String): FileTextResponse {
        val bytes = try {
            Files.readAllBytes(this.pathOf(absolutePath))
        } catch (missing: NoSuchFileException) {
            throw ApiException(404, "${this.root.relativize(this.pathOf(absolutePath))} does not exist.")
        }
        return FileTextResponse(String(bytes, Charsets.UTF_8), versionOf(bytes))
    }

    /** Writes [text] whatever the file holds now, creating its folders. [author] is whom the write is for. */
    fun write(absolutePath: String, text: String, author: Author) {
        val path = this.pathOf(absolutePath)
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
    }

    /** Writes [text] only when the file is still at [version]; 409 when it changed after that read. */
    fun update(absolutePath: String, text: String, version: String, author: Author) {
        synchronized(this) {
            if (this.read(absolutePath).version != version) {
                throw ApiException(409, "The document changed after it was read. Read it again.")
            }
            this.write(absolutePath, text, author)
        }
    }

    /** The path, refused when it is not under the root. */
    private fun pathOf(absolutePath: String): Path {
        val path = Paths.get(absolutePath).toAbsolutePath().normalize()
        if (!path.startsWith(root)) throw ApiException(403, "Only files of the open folder can be written.")
        return path
    }

    private fun versionOf(bytes: ByteArray): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
