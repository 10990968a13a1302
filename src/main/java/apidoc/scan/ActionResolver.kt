package apidoc.scan

import com.altatix.apidoc.language.python.DrfAction

/**
 * Name-based resolver of the actions a DRF view or `ViewSet` class serves.
 *
 * Walks the class and the bases it finds in the project. For each one it
 * records the standard `ModelViewSet` actions that class defines and adds the
 * actions implied by its `rest_framework` bases. It also collects custom
 * `@action` methods. A base that is neither defined in the project nor taken
 * from `rest_framework` is noted in [ActionSummary.warnings].
 */
object ActionResolver {

    private val standardActions = listOf("list", "create", "retrieve", "update", "partial_update", "destroy")

    private val viewSetBases =
        setOf("ViewSet", "GenericViewSet", "ModelViewSet", "ReadOnlyModelViewSet", "ViewSetMixin")

    private val viewBaseClasses = setOf("APIView", "GenericAPIView") + viewSetBases

    /**
     * Actions a built-in DRF mixin or generic base provides. A `ModelViewSet`
     * gives all six, while a `ReadOnlyModelViewSet` gives only `list` and
     * `retrieve`. These are `rest_framework` classes whose definitions are
     * not scanned.
     */
    private val baseClassActions = mapOf(
        "ModelViewSet" to standardActions,
        "ReadOnlyModelViewSet" to listOf("list", "retrieve"),
        "ListModelMixin" to listOf("list"),
        "CreateModelMixin" to listOf("create"),
        "RetrieveModelMixin" to listOf("retrieve"),
        "UpdateModelMixin" to listOf("update", "partial_update"),
        "DestroyModelMixin" to listOf("destroy"),
        "CreateAPIView" to listOf("create"),
        "ListAPIView" to listOf("list"),
        "RetrieveAPIView" to listOf("retrieve"),
        "DestroyAPIView" to listOf("destroy"),
        "UpdateAPIView" to listOf("update", "partial_update"),
        "ListCreateAPIView" to listOf("list", "create"),
        "RetrieveUpdateAPIView" to listOf("retrieve", "update", "partial_update"),
        "RetrieveDestroyAPIView" to listOf("retrieve", "destroy"),
        "RetrieveUpdateDestroyAPIView" to listOf("retrieve", "update", "partial_update", "destroy"),
    )

    private val actionHttpMethods =
        mapOf(
            "list" to "GET",
            "create" to "POST",
            "retrieve" to "GET",
            "update" to "PUT",
            "partial_update" to "PATCH",
            "destroy" to "DELETE",
        )

    class ActionSummary(
        val actionNames: List<String>,
        val httpMethods: List<String>,
        val drfActions: List<DrfAction>,
        val isViewSet: Boolean,
        /**
         * Notes on base classes that could not be read. Any actions such a
         * base gives are missing from the lists above.
         */
        val warnings: List<String>,
    )

    /**
     * `null` when no base class is a `rest_framework` view, viewset or mixin:
     * there is then no action routing.
     */
    fun summarize(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): ActionSummary? {
        val foundActions = linkedSetOf<String>()
        val foundMethods = linkedSetOf<String>()
        val drfActions = mutableListOf<DrfAction>()
        val noted = mutableListOf<String>()
        var isViewSet = false
        var isAnyView = false
        for ((resolvedFile, resolvedNode) in resolveBaseClasses(project, file, node)) {
            val baseImports = ImportTable.collectImports(resolvedFile)
            for ((methodName, _) in PythonAstScanner.listMethods(resolvedFile, resolvedNode)) {
                if (methodName in standardActions) foundActions.add(methodName)
                // Names are uppercased to match the verbs in `actionHttpMethods`, e.g. `get`
                // becomes `GET`.
                if (methodName in PythonAstScanner.httpMethods) foundMethods.add(methodName.uppercase())
            }
            drfActions += collectDrfActions(resolvedFile, resolvedNode)
            for (baseName in PythonAstScanner.listSuperclassNames(resolvedFile, resolvedNode)) {
                val baseDefinition = PythonAstScanner.resolveDefinition(project, resolvedFile, baseName)
                    ?.second
                    ?.type
                // Bases defined in the project are walked by resolveBaseClasses.
                if (baseDefinition == "class_definition") continue
                val baseQualified = baseImports.resolveName(baseName)
                // Only the first dotted segment is checked: `rest_framework.viewsets.ModelViewSet`
                // gives the base `ModelViewSet`. A name with no dot is compared whole and so does
                // not match.
                if (baseQualified != null && baseQualified.substringBefore('.') == "rest_framework") {
                    val baseClass = baseQualified.substringAfterLast('.')
                    // A mapped mixin such as `ListModelMixin` alone is enough to make the class a
                    // view, even though it is not in `viewBaseClasses`.
                    baseClassActions[baseClass]?.let {
                        isAnyView = true
                        foundActions.addAll(it)
                    }
                    if (baseClass in viewSetBases) isViewSet = true
                    if (baseClass in viewBaseClasses) isAnyView = true
                } else if (baseName !in setOf("object", "ABC")) {
                    noted.add("Base $baseName is not read: actions it gives are not listed")
                }
            }
        }
        if (!isAnyView && !isViewSet) return null
        // Filtering the fixed list keeps actions in list, create, retrieve, update,
        // partial_update, destroy order, whatever order they were found in. `distinctBy` keeps the
        // first `@action` of each name, which is the one nearest the class itself.
        return ActionSummary(standardActions.filter { it in foundActions }, foundMethods.toList(), drfActions.distinctBy { it.name }, isViewSet, noted.distinct())
    }

    /** The `lookup_url_kwarg` / `lookup_field` attribute, falling back to `pk`. */
    fun lookupField(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): String =
        resolveBaseClasses(project, file, node).let { chain ->
            for (name in listOf("lookup_url_kwarg", "lookup_field")) {
                // `lookup_url_kwarg` is sought along the whole chain before `lookup_field`, so a
                // base's `lookup_url_kwarg` wins over a subclass's `lookup_field`.
                chain
                    .firstNotNullOfOrNull { (resolvedFile, resolvedNode) ->
                        PythonAstScanner.findAssignedValue(resolvedFile, resolvedNode, name)
                            ?.let { PythonAstScanner.resolveStringLiteral(resolvedFile, it) }
                    }
                    ?.let { return it }
            }
            "pk"
        }

    /** The `serializer_class` declared anywhere along the inheritance chain. */
    fun findSerializerClass(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): Pair<DiscoveryContext, SyntaxNode>? =
        resolveBaseClasses(project, file, node)
            .firstNotNullOfOrNull { (resolvedFile, resolvedNode) ->
                PythonAstScanner.findAssignedValue(resolvedFile, resolvedNode, "serializer_class")
                    ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                    ?.let { PythonAstScanner.resolveDefinition(project, resolvedFile, resolvedFile.sourceText(it)) }
            }
            ?.takeIf { it.second.type == "class_definition" }

    /** The lowercased root identifier of the first `queryset` along the inheritance chain. */
    fun findQuerysetName(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): String? =
        resolveBaseClasses(project, file, node)
            .firstNotNullOfOrNull { (resolvedFile, resolvedNode) ->
                PythonAstScanner.findAssignedValue(resolvedFile, resolvedNode, "queryset")
                    ?.let { assigned ->
                        var current: SyntaxNode? = assigned
                        // `Order.objects.filter(x=1)` goes from the call to
                        // `Order.objects.filter`, then `Order.objects`, then `Order`, giving
                        // `order`.
                        while (current != null) {
                            when (current.type) {
                                "call" -> {
                                    current = current.field("function")
                                }
                                "attribute" -> {
                                    current = current.field("object")
                                }
                                "identifier" -> {
                                    return@let resolvedFile.sourceText(current).lowercase()
                                }
                                else -> {
                                    // Any other node kind yields null for this class, so the
                                    // search goes on to the next class in the chain.
                                    return@let null
                                }
                            }
                        }
                        null
                    }
            }

    /** Walks the base classes level by level, at most six levels deep, skipping classes already seen. */
    private fun resolveBaseClasses(project: ProjectTree, file: DiscoveryContext, node: SyntaxNode): List<Pair<DiscoveryContext, SyntaxNode>> {
        val result = mutableListOf<Pair<DiscoveryContext, SyntaxNode>>()
        var pending = listOf(file to node)
        // Six levels at most: bases still pending after the sixth pass are dropped without being
        // read.
        repeat(6) {
            val next = mutableListOf<Pair<DiscoveryContext, SyntaxNode>>()
            for ((currentFile, currentNode) in pending) {
                // Identity, not equality, marks a class as seen, so a base reached along two paths
                // (or a cycle) is listed once, at its first and shallowest position. The class
                // itself always comes first, so lookups that stop at the first match prefer the
                // nearest definition.
                if (result.any { it.second === currentNode }) continue
                result.add(currentFile to currentNode)
                PythonAstScanner.listSuperclassNames(currentFile, currentNode)
                    .mapNotNull { PythonAstScanner.resolveDefinition(project, currentFile, it) }
                    .filterTo(next) { it.second.type == "class_definition" }
            }
            pending = next
        }
        return result
    }

    /**
     * `@action` methods, with additional verbs merged from `@<action>.mapping.*`.
     *
     * The result is keyed by the decorated method name, so a
     * `@foo.mapping.delete` decorator adds its verb to the existing `foo`
     * action instead of creating a new one.
     */
    private fun collectDrfActions(file: DiscoveryContext, node: SyntaxNode): List<DrfAction> {
        val imports = ImportTable.collectImports(file)
        val actions = LinkedHashMap<String, DrfAction>()
        // `@<action>.mapping.<verb>` decorators add verbs to the action they name.
        val extraVerbs = mutableMapOf<String, MutableList<String>>()
        (node.field("body")?.children() ?: emptyList())
            .filter { it.type == "decorated_definition" }
            .forEach { definition ->
                val method = definition.field("definition")?.takeIf { it.type == "function_definition" } ?: return@forEach
                val methodName = method.field("name")?.let { file.sourceText(it) } ?: return@forEach
                definition.children()
                    .filter { it.type == "decorator" }
                    .forEach decorators@{ decorator ->
                        val expression = decorator.firstNamedChild() ?: return@decorators
                        val call = expression.takeIf { it.type == "call" }?.let { CallSiteParser.callSite(file, it) }
                        val functionNode = (if (expression.type == "call") expression.field("function") else expression) ?: return@decorators
                        val functionText = file.sourceText(functionNode)
                        val parts = functionText.split('.')
                        // For example, `foo.mapping.delete` adds `DELETE` to `foo`. Such a
                        // decorator is not a call, so it is checked before the `call == null` test
                        // below.
                        if (parts.size == 3 && parts[1] == "mapping" && parts[2] in PythonAstScanner.httpMethods) {
                            extraVerbs.getOrPut(parts[0]) { mutableListOf() }.add(parts[2].uppercase())
                            return@decorators
                        }
                        // A bare `@action` without parentheses yields no call and is skipped.
                        if (call == null || !imports.matches(functionText, setOf("rest_framework"), setOf("action"))) return@decorators
                        // An action whose `detail` does not parse to a boolean is dropped.
                        val detail = DrfSchemaGenerator.parseBoolean(CallSiteParser.keywordArgument(file, call, "detail")) ?: return@decorators
                        val methods =
                            CallSiteParser.keywordArgument(file, call, "methods")
                                ?.let { PythonAstScanner.resolveStringList(file, it) }
                                ?.map { it.uppercase() } ?: listOf("GET")
                        val urlPath = CallSiteParser.keywordArgument(file, call, "url_path")?.let {
                            PythonAstScanner.resolveStringLiteral(file, it)
                        } ?: methodName
                        val urlName = CallSiteParser.keywordArgument(file, call, "url_name")?.let {
                            PythonAstScanner.resolveStringLiteral(file, it)
                        } ?: methodName.replace('_', '-')
                        // A later decorator on the same method name overwrites the earlier entry.
                        actions[methodName] = DrfAction(methodName, detail, methods, urlPath, urlName, file, method)
                    }
            }
        // Verbs are merged only after every method is read, so a `.mapping` decorator may come
        // before or after its action. `distinct` keeps a repeated verb from being listed twice.
        // Verbs for an action not defined in this same class are dropped.
        return actions.values.map { action ->
            extraVerbs[action.name]?.let { action.copy(methods = (action.methods + it).distinct()) } ?: action
        }
    }

    fun getActionHttpMethods(): Map<String, String> = actionHttpMethods
}
