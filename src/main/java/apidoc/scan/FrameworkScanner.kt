package apidoc.scan

import com.altatix.apidoc.ApiScan

/** One web framework's route scanner. */
interface FrameworkScanner {
    /** The framework's name on every endpoint it finds. */
    val framework: String

    /** Whether [file] is one this scanner reads. */
    fun accepts(file: DiscoveryContext): Boolean

    /** The endpoints, sockets and diagnostics of the files it accepts. */
    fun scan(project: ProjectTree): ApiScan
}
