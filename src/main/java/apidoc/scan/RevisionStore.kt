package apidoc.scan

import java.nio.file.Path
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter

/**
 * The files of a folder at other revisions of its git repository. [prefix] is the folder's path
 * in the repository ("" at its top); paths given and returned are relative to the folder.
 */
class RevisionStore(private val repository: Repository, private val prefix: String) {
    /** The commit id [name] (a branch, tag or commit) names, or `null`. */
    fun resolve(name: String): String? = synchronized(repository) {
        runCatching { repository.resolve("$name^{commit}")?.name }.getOrNull()
    }

    /** The text of each file at [rev] whose folder-relative path passes [filter]. */
    fun readFiles(rev: String, filter: (String) -> Boolean): Map<String, String> = synchronized(repository) {
        val commitId = repository.resolve("$rev^{commit}") ?: throw ApiException(404, "$rev names no revision of this folder.")
        val files = linkedMapOf<String, String>()
        RevWalk(repository).use { walk ->
            TreeWalk(repository).use { tree ->
                tree.addTree(walk.parseCommit(commitId).tree)
                tree.isRecursive = true
                if (prefix.isNotEmpty()) tree.filter = PathFilter.create(prefix)
                while (tree.next()) {
                    val path = if (prefix.isEmpty()) tree.pathString else tree.pathString.removePrefix("$prefix/")
                    if (!filter(path)) continue
                    files[path] = String(repository.open(tree.getObjectId(0)).bytes, Charsets.UTF_8)
                }
            }
        }
        files
    }

    companion object {
        /** The store over the git history of [folder], or `null` when it is not in a git repository. */
        fun open(folder: Path): RevisionStore? {
            val absolute = folder.toRealPath()
            val builder = FileRepositoryBuilder().findGitDir(absolute.toFile())
            if (builder.gitDir == null) return null
            val repository = builder.setMustExist(true).build()
            val top = repository.workTree.toPath().toRealPath()
            return RevisionStore(repository, top.relativize(absolute).joinToString("/"))
        }
    }
}
