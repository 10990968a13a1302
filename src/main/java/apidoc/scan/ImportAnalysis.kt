/*
 * Walks a TypeScript syntax tree to pull out member-call chains, variable initializers and module
 * bindings. buildCallChain does the core work. findCallChains runs it on each standalone call, and
 * findVariableInitializers runs it on each declarator's value, so `const x = require('m')` arrives
 * as a chain with no call sites whose base is the require call. collectImportedNames turns
 * top-level imports and such require bindings into a name map filtered by module source.
 * collectRoutes resolves the same bindings to target files and records exports in a RouterGraph
 * scope.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.apidoc.language.typescript.RouterGraph

/**
 * Node types that only wrap an expression (await, parentheses, type assertions, non-null). They
 * are looked through when following chains or judging a call's context.
 */
private val wrapperTypes = setOf(
  "await_expression",
  "parenthesized_expression",
  "as_expression",
  "satisfies_expression",
  "non_null_expression",
)

private fun getParent(node: SyntaxNode): SyntaxNode? = node.parent

private fun isWrapper(node: SyntaxNode): Boolean = node.type in wrapperTypes

/**
 * Peels nested wrappers by recursion, so the loop body runs at most once; `(await x.y())` unwraps
 * to the call `x.y()`. A wrapper without a named child is returned as is.
 */
private fun unwrapWrappers(node: SyntaxNode): SyntaxNode {
  var current = node
  while (isWrapper(current) && current.firstNamedChild() != null) {
    current = unwrapWrappers(current.firstNamedChild()!!)
    break
  }
  return current
}

// Follows a chain like `a.b(x).c(y)` from the outermost call down to its base expression;
// the resulting call sites are in source order.
internal fun buildCallChain(file: DiscoveryContext, node: SyntaxNode): NodeCallSites {
  val sites = ArrayDeque<CallSite>()
  var cur = unwrapWrappers(node)
  // Each step handles one link whose callee is `obj.prop`. A call on a plain identifier such as
  // `require('m')` or `foo()` ends the walk and becomes the base. For `app.use(a).get(b)` the
  // outer `get` call is seen first and addFirst puts `use` before it, giving sites [use, get] and
  // base `app`.
  while (cur.type == "call_expression") {
    val fn = cur.field("function") ?: break
    if (fn.type != "member_expression") break
    val prop = fn.field("property") ?: break
    val name = file.sourceText(prop) ?: break
    // Extra nodes such as comments are dropped, and a call without an arguments field gets an
    // empty list.
    val args = cur.field("arguments")?.namedChildren()?.filterNot { it.isExtra } ?: emptyList()
    sites.addFirst(CallSite(cur, name, null, args))
    val obj = fn.field("object") ?: break
    cur = unwrapWrappers(obj)
  }
  return NodeCallSites(cur, sites)
}

internal fun findCallChains(file: DiscoveryContext): List<NodeCallSites> {
  // Keeps one chain per outermost call that has at least one member-call link. `router.get('/a',
  // h)` yields base `router` with sites [get], while a bare `foo()` yields nothing.
  return file.tree.root.descendants()
    .filter { isStandaloneCall(it) }
    .map { resolveCallChain(file, it) }
    .filter { hasCallSites(it) }
    .toList()
}

// True for the outermost call of a chain whose result is not assigned to a variable.
private fun isStandaloneCall(node: SyntaxNode): Boolean {
  if (node.type != "call_expression") return false
  val parent = node.parent
  // Climbs through wrapper ancestors so that `(await a.b())` is judged by what encloses the
  // outermost wrapper. With no wrapper parent, top is the call itself.
  val top = generateSequence(parent) { getParent(it) }
    .takeWhile { isWrapper(it) }
    .lastOrNull() ?: node
  // An inner link like `a.b()` in `a.b().c()` is the object of a member expression, so only the
  // outer call starts a chain.
  if (top.parent?.type == "member_expression" && top.parent?.field("object") == top) return false
  return top.parent?.type != "variable_declarator"
}

private fun isVariableDeclarator(node: SyntaxNode): Boolean = node.type == "variable_declarator"

private fun toVariableInitializer(file: DiscoveryContext, node: SyntaxNode): Pair<String, NodeCallSites>? {
  // Only plain identifier names are taken, so destructuring declarators and those without an
  // initializer yield null.
  val name = node.field("name")?.takeIf { it.type == "identifier" }?.let { file.sourceText(it) } ?: return null
  val value = node.field("value") ?: return null
  return Pair(name, resolveCallChain(file, value))
}

internal fun findVariableInitializers(file: DiscoveryContext): List<Pair<String, NodeCallSites>> {
  return file.tree.root.descendants()
    .filter { isVariableDeclarator(it) }
    .mapNotNull { toVariableInitializer(file, it) }
    .toList()
}

private fun resolveCallChain(file: DiscoveryContext, node: SyntaxNode): NodeCallSites = buildCallChain(file, node)

private fun hasCallSites(chain: NodeCallSites): Boolean = chain.callSites.isNotEmpty()

fun hasImportedNames(file: DiscoveryContext, predicate: (String) -> Boolean): Boolean =
  collectImportedNames(file, predicate).isNotEmpty()

/**
 * Maps each local name to its imported name, using 'default' for default imports and require
 * bindings. A repeated local name keeps the later entry, and require bindings are applied after
 * all imports.
 */
fun collectImportedNames(file: DiscoveryContext, predicate: (String) -> Boolean): Map<String, String> {
  val mutableResult = mutableMapOf<String, String>()

  // Only top-level import statements are read, and the predicate sees the module specifier's
  // string value.
  for (node in file.tree.root.namedChildren()) {
    if (node.type != "import_statement") continue
    val sourceNode = node.field("source") ?: continue
    val source = file.stringValue(sourceNode) ?: continue
    if (!predicate(source)) continue

    val clause = node.childOfType("import_clause") ?: continue
    val defaultIdentifier = clause.childOfType("identifier")?.let(file::sourceText)
    if (defaultIdentifier != null) {
      mutableResult[defaultIdentifier] = "default"
    }

    val specifiers = clause.childOfType("named_imports")?.namedChildren()
      ?.filter { it.type == "import_specifier" }
      ?: emptyList()
    for (specifier in specifiers) {
      val importedName = specifier.field("name")?.let(file::sourceText) ?: continue
      val localName = specifier.field("alias")?.let(file::sourceText) ?: importedName
      mutableResult[localName] = importedName
    }
  }

  for ((localName, initializer) in findVariableInitializers(file)) {
    // Matches `const x = require('m')`, possibly wrapped. `require('m').Router()` has call sites
    // and is skipped below, and `require('m').x` has a member-expression base, so it fails this
    // check.
    val isRequire = initializer.node.type == "call_expression" &&
      initializer.node.field("function")?.let(file::sourceText) == "require"
    if (!isRequire) continue

    val source = initializer.node.field("arguments")?.firstNamedChild()?.let(file::stringValue) ?: continue
    if (initializer.callSites.isNotEmpty() || !predicate(source)) continue
    mutableResult[localName] = "default"
  }

  return mutableResult
}

// Records the file's imports, plain require() bindings and exports in the router graph scope.
internal fun collectRoutes(file: DiscoveryContext, scope: RouterGraph.Scope) {
  // Unlike collectImportedNames, no predicate filters sources. A binding is kept only when
  // ImportResolver.resolve returns at least one target.
  val filePath = file.source.path
  val rootNode = file.tree.root

  for (node in rootNode.namedChildren()) {
    if (node.type != "import_statement") continue
    val rawSource = node.field("source")?.let(file::stringValue) ?: continue
    val targets = ImportResolver.resolve(filePath, rawSource, "")
    if (targets.isEmpty()) continue

    val clause = node.childOfType("import_clause") ?: continue
    clause.childOfType("identifier")?.let(file::sourceText)
      ?.let { scope.bind(it, "default", targets) }

    val specifiers = clause.childOfType("named_imports")?.namedChildren()
      ?.filter { it.type == "import_specifier" }
      ?: emptyList()
    for (specifier in specifiers) {
      val importedName = specifier.field("name")?.let(file::sourceText) ?: continue
      val localName = specifier.field("alias")?.let(file::sourceText) ?: importedName
      scope.bind(localName, importedName, targets)
    }
  }

  for ((localName, initializer) in findVariableInitializers(file)) {
    val isRequire = initializer.node.type == "call_expression" &&
      initializer.node.field("function")?.let(file::sourceText) == "require"
    if (!isRequire || initializer.callSites.isNotEmpty()) continue

    val rawSource = initializer.node.field("arguments")?.firstNamedChild()?.let(file::stringValue) ?: continue
    val targets = ImportResolver.resolve(filePath, rawSource, "")
    if (targets.isEmpty()) continue
    scope.bind(localName, "default", targets)
  }

  // A second pass over top-level statements records exports after all bindings are made.
  for (node in rootNode.namedChildren()) {
    if (node.type != "export_statement") continue
    val declaration = node.field("declaration")
    val value = node.field("value")

    // `export default foo` exports foo as 'default'. Default values that are not identifiers are
    // not recorded here.
    if (value?.type == "identifier") {
      file.sourceText(value)?.let { scope.export("default", it) }
      continue
    }

    // `export const a = 1, b = 2` exports a and b under their own names. The non-null assertion
    // holds because a null declaration fails both type checks.
    if (declaration?.type == "lexical_declaration" || declaration?.type == "variable_declaration") {
      declaration!!.namedChildren().filter { it.type == "variable_declarator" }
        .mapNotNull { it.field("name")?.let(file::sourceText) }
        .forEach { scope.export(it, it) }
      continue
    }

    val specifiers = node.namedChildren().filter { it.type == "export_clause" }
      .flatMap { it.namedChildren() }
      .filter { it.type == "export_specifier" }
    // `export { a as b }` records export name b for local a; without an alias, both names are a.
    for (specifier in specifiers) {
      val localName = specifier.field("name")?.let(file::sourceText) ?: continue
      val exportName = specifier.field("alias")?.let(file::sourceText) ?: localName
      scope.export(exportName, localName)
    }
  }

  // Any `module.exports = name` assignment at any depth exports that identifier as 'default'.
  // Right-hand sides that are not identifiers are ignored.
  file.tree.root.descendants()
    .filter { it.type == "assignment_expression" }
    .filter { it.field("left")?.let(file::sourceText) == "module.exports" }
    .mapNotNull { it.field("right")?.takeIf { right -> right.type == "identifier" }?.let(file::sourceText) }
    .forEach { scope.export("default", it) }
}
