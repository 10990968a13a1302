package apidoc.scan

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.discover.SourceTree
import com.altatix.apidoc.language.python.PythonMounts

// Bottle: decorator routes on Bottle() / default_app() instances and on the global default app.
class BottleRouteScanner : FrameworkScanner {
  override val framework = "bottle"

  private val frameworkNames = setOf("bottle")
  private val routeDecorators = setOf("route", "get", "post", "put", "delete", "patch")

  override fun isBottleModule(file: SourceTree): Boolean =
    file.source.path.endsWith(".py") && ImportTable.collector.importsRootIn(file, frameworkNames)

  override fun scan(project: ProjectTree): ApiScan {
    val scan = ApiScanBuilder(framework, listOf("Plugins, hooks and response schemas are not resolved"))
    val files = project.files().filter { isBottleModule(it) }
    val tables = files.associateWith { ImportTable.collector.collectImports(it) }

    // App ids ("path:name") of assignments from Bottle() or default_app() calls.
    val routes =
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
          .root()
          .nodes()
          .filter { it.type == "call" }
          .mapNotNull(file::call)
          .filter { it.name == "mount" }
          .mapNotNull { call -> file.mountEdge(project, routes, call) }
          .toList()
      }
    // Apps that are mounted nowhere are roots with an empty prefix.
    val prefixes =
      (routes + DEFAULT_APP).filter { id -> mounts.none { it.child == id } }.associateWith { "" }
    val mountState = PythonMounts(prefixes, mounts)

    files.forEach { file ->
      val imports = tables.getValue(file)
      file.tree
        .root()
        .nodes()
        .filter { it.type == "decorated_definition" }
        .forEach { decorated ->
          val definition = decorated.child("definition") ?: return@forEach
          decorated.children
            .filter { it.type == "decorator" }
            .forEach { decorator ->
              val call = decorator.children.firstOrNull()?.takeIf { it.type == "call" } ?: return@forEach
              val site = file.call(call) ?: return@forEach
              if (site.name != "route" && site.name !in PythonAstScanner.HTTP_VERBS) return@forEach
              val handler = site.node.child("function") ?: return@forEach
              val handlerName = file.sourceText(handler) ?: return@forEach
              // A decorator called through an imported bottle route function goes to the global
              // app. Otherwise the receiver must resolve to a known app id, or the route is
              // dropped without a diagnostic.
              val appId =
                if (imports.matches(handlerName, frameworkNames, routeDecorators)) {
                  DEFAULT_APP
                } else {
                  val receiver = site.receiver ?: return@forEach
                  project.resolveAppId(file, routes, receiver) ?: return@forEach
                }
              val pathNode = PythonAstScanner.findArgument(file, site, 0, "path")
              val paths = pathNode?.let { PythonAstScanner.stringList(file, it) }
              // route() without a method keyword means GET. For the verb decorators the method is
              // the decorator name, so @app.post(...) gives "post".
              val methods =
                if (site.name == "route") {
                  file
                    .keywordArgument(site, "method")
                    ?.let { PythonAstScanner.stringList(file, it) }
                    ?: listOf("GET")
                } else {
                  listOf(site.name)
                }
              // A path that is not a literal can't be resolved: report it and skip the route.
              if (paths == null) {
                scan.diag(
                  file,
                  decorator,
                  "UNRESOLVED_ROUTE",
                  "Bottle route path is not a literal (a route with none takes its function's " +
                    "name); omitted.",
                )
                return@forEach
              }
              // A list literal of paths gives one endpoint per entry, so ["/a", "/b"] gives two.
              paths.forEach { path ->
                scan.endpoint(
                  file = file,
                  node = decorator,
                  methods = methods,
                  path = mountState.prefixOf(appId),
                  pattern = path,
                  segments = { PythonPathFactory.create(convertPathParams(it), openApiCompatible = true) },
                  handler = file to definition,
                )
              }
            }
        }
    }
    val result = scan.build()
    return result
  }

  private fun ProjectTree.resolveAppId(
    file: SourceTree,
    routes: Set<String>,
    name: String?
  ): String? {
    val (target, targetName) = resolveImportedName(file, name) ?: return null
    // A name that resolves to something other than a known app yields null, so calls on other
    // objects are ignored.
    return "${target.source.path}:$targetName".takeIf(routes::contains)
  }

  // Edge from parent.mount(prefix, app): both apps must resolve to known app ids.
  private fun SourceTree.mountEdge(
    project: ProjectTree,
    routes: Set<String>,
    call: CallSite
  ): PythonMounts.Edge? {
    val receiver = call.receiver ?: return null
    val parent = project.resolveAppId(this, routes, receiver) ?: return null
    // The child app is positional argument 1 or keyword "app". The prefix is positional argument 0
    // or keyword "prefix".
    val app = PythonAstScanner.findArgument(this, call, 1, "app") ?: return null
    val child = project.resolveAppId(this, routes, sourceText(app)) ?: return null
    return PythonMounts.Edge(
      parent = parent,
      child = child,
      prefix = PythonAstScanner.stringLiteral(this, PythonAstScanner.findArgument(this, call, 0, "prefix")),
    )
  }

  private companion object {
    /**
     * Starts with ":" and has no file path, so it cannot equal a "path:name" id from a Bottle() or
     * default_app() assignment. Routes on the module-level bottle decorators all share it.
     */
    const val DEFAULT_APP = ":default"
  }
}
