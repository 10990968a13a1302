/*
 * Finds HTTP endpoints in Python files that import bottle, where routes are declared with
 * decorators. App ids are first gathered from assignments of Bottle() or default_app() calls, and
 * mount() calls between those apps become prefix edges. Apps that no edge mounts as a child, plus
 * the module-level default app, are roots with an empty prefix. Each decorator call named route or
 * an HTTP method is then tied to one app, and its path literals are emitted once for each of that
 * app's mount paths.
 */
package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import apidoc.scan.ImportResolver.resolveImportedName
import com.altatix.apidoc.language.python.PythonMounts

// Bottle: decorator routes on Bottle() / default_app() instances and on the global default app.
class BottleRouteScanner : FrameworkScanner {
  override val framework = "bottle"

  private val frameworkNames = setOf("bottle")
  /**
   * Bare names that, when imported from bottle, mark a decorator as targeting the module-level
   * default app rather than a receiver.
   */
  private val routeDecorators = setOf("route", "get", "post", "put", "delete", "patch")

  /**
   * Both checks must pass, so a Python file that never imports from bottle is skipped entirely.
   */
  override fun accepts(file: DiscoveryContext): Boolean =
    file.source.path.endsWith(".py") && ImportTable.importsFromAnyRoot(file, frameworkNames)

  override fun scan(project: ProjectTree): ApiScan {
    val scan = ScanCollector(framework, listOf("Plugins, hooks and response schemas are not resolved"))
    val files = project.files.filter { accepts(it) }
    // Import tables are built once per file and reused for app discovery and for matching
    // decorator names.
    val tables = files.associateWith { ImportTable.collectImports(it) }

    // App ids ("path:name") of assignments from Bottle() or default_app() calls.
    val appIds =
      files.flatMap { file ->
        PythonAstScanner
          .findCallAssignments(file, tables.getValue(file), frameworkNames, setOf("Bottle", "default_app"))
          .keys
          .map { "${file.source.path}:$it" }
      }.toSet()

    // mount() calls between known apps become prefix edges.
    val mounts =
      files.flatMap { file ->
        file.tree
          .root
          .descendants()
          .filter { it.type == "call" }
          .mapNotNull { CallSiteParser.callSite(file, it) }
          .filter { it.name == "mount" }
          .mapNotNull { call -> file.mountEdge(project, appIds, call) }
          .toList()
      }
    // Apps that are mounted nowhere are roots with an empty prefix.
    val prefixes =
      (appIds + DEFAULT_APP).filter { id -> mounts.none { it.child == id } }.associateWith { "" }
    // Prefixes cover only root apps; mounted apps reach their paths through the edges. For
    // example, if a.py:api is mounted on a.py:root, only a.py:root and the default app start with
    // "".
    val mountState = PythonMounts(prefixes, mounts)

    files.forEach { file ->
      val imports = tables.getValue(file)
      file.tree
        .root
        .descendants()
        .filter { it.type == "decorated_definition" }
        .forEach { decorated ->
          val definition = decorated.field("definition") ?: return@forEach
          // Each decorator is handled on its own, so stacked route decorators on one function give
          // separate endpoints.
          decorated.children()
            .filter { it.type == "decorator" }
            .forEach { decorator ->
              val call = decorator.namedChildren().firstOrNull()?.takeIf { it.type == "call" } ?: return@forEach
              val site = CallSiteParser.callSite(file, call) ?: return@forEach
              if (site.name != "route" && site.name !in PythonAstScanner.httpMethods) return@forEach
              val function = site.node.field("function") ?: return@forEach
              val functionName = file.sourceText(function)
              // An imported bottle name such as route is bound to the default app; any other
              // decorator needs a receiver that resolves to a known app id.
              val appId =
                if (imports.matches(functionName, frameworkNames, routeDecorators)) {
                  DEFAULT_APP
                } else {
                  val receiver = site.receiver ?: return@forEach
                  project.resolveAppId(file, appIds, receiver) ?: return@forEach
                }
              // The path is the first positional argument or the keyword path.
              val pathNode = PythonAstScanner.findArgument(file, site, 0, "path")
              val paths = pathNode?.let { PythonAstScanner.resolveStringList(file, it) }
              // For example, @app.route('/x', method=['PUT']) gives PUT, @app.route('/x') gives
              // GET and @app.post('/x') gives the decorator name post.
              val methods =
                if (site.name == "route") {
                  CallSiteParser
                    .keywordArgument(file, site, "method")
                    ?.let { PythonAstScanner.resolveStringList(file, it) }
                    ?: listOf("GET")
                } else {
                  listOf(site.name)
                }
              // A path that is not a literal can't be resolved: report it and skip the route.
              if (paths == null) {
                scan.addDiagnostic(
                  file,
                  decorator,
                  "UNRESOLVED_ROUTE",
                  "Bottle route path is not a literal (a route with none takes its function's " +
                    "name); omitted.",
                )
                return@forEach
              }
              // Every path gets all methods, combined with every mount path of the owning app.
              paths.forEach { path ->
                scan.addEndpoints(
                  context = file,
                  site = decorator,
                  methods = methods,
                  mountPrefixes = mountState.mountPaths(appId),
                  routePath = path,
                  resolvePath = { PythonPathFactory.parse(CallSiteParser.convertPathParams(it), nameFirst = true) },
                  parent = file to definition,
                )
              }
            }
        }
    }
    return scan.toScan()
  }

  /**
   * The name is followed through imports to the file and name where it is defined, and the result
   * is kept only if it is a known app id; a null name gives null.
   */
  private fun ProjectTree.resolveAppId(
    file: DiscoveryContext,
    appIds: Set<String>,
    name: String?
  ): String? {
    val (target, targetName) = resolveImportedName(this, file, name ?: return null) ?: return null
    return "${target.source.path}:$targetName".takeIf(appIds::contains)
  }

  // Edge from parent.mount(prefix, app): both apps must resolve to known app ids.
  private fun DiscoveryContext.mountEdge(
    project: ProjectTree,
    appIds: Set<String>,
    call: CallSite
  ): PythonMounts.Edge? {
    // The parent is the receiver, and the child is the second positional argument or the keyword
    // app. Both must be known apps, or no edge is made.
    val receiver = call.receiver ?: return null
    val parent = project.resolveAppId(this, appIds, receiver) ?: return null
    val app = PythonAstScanner.findArgument(this, call, 1, "app") ?: return null
    val child = project.resolveAppId(this, appIds, sourceText(app)) ?: return null
    return PythonMounts.Edge(
      parent = parent,
      child = child,
      prefix = PythonAstScanner.resolveStringLiteral(this, PythonAstScanner.findArgument(this, call, 0, "prefix")),
    )
  }

  private companion object {
    /**
     * Accepted files end in ".py", so no real "path:name" id can start with ":" and clash with
     * this one.
     */
    const val DEFAULT_APP = ":default"
  }
}
