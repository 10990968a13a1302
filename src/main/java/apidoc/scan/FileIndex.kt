package apidoc.scan

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** The files of the open folder [folder]; `null` when no folder is open. */
class FileIndex(private val folder: Path?, private val maxFiles: Int = 50_000) {
    private val rootPath = folder?.toAbsolutePath()?.normalize()

    /** The files by path relative to the root, with '/' between names; [truncated] when the limit cut the list. */
    data class Inventory(val files: List<String>, val truncated: Boolean)

    fun root(): Path? = rootPath

    /** Every regular file under the root, sorted, without `.git` and `node_modules`, at most [maxFiles]. */
    fun tree(): Inventory {
        val root = rootPath ?: throw ApiException(409, "Open a folder first.")
        val files = arrayListOf<String>()
        var truncated = false
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && dir.fileName.toString() in skippedFolders) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                if (files.size >= maxFiles) {
                    truncated = true
                    return FileVisitResult.TERMINATE
                }
                files.add(root.relativize(file).joinToString("/"))
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return Inventory(files.sorted(), truncated)
    }

    /** The bytes of [file], a path relative to the root. */
    fun read(file: String): ByteArray {
        val root = rootPath ?: throw ApiException(409, "Open a folder first.")
        val path = root.resolve(file).normalize()
        if (!path.startsWith(root)) throw ApiException(404, "$file is not in the open folder.")
        return Files.readAllBytes(path)
    }

    private companion object {
        /** Version control data and installed packages: never the folder's own files. */
        val skippedFolders = setOf(".git", "node_modules")
    }
}
