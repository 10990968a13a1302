/*
 * Walks every node of a parsed syntax tree and turns framework constructs from several languages
 * into ApiEntry records of kinds such as command, rpc-serves, graphql, job and scheduled.
 * collectEntries visits each descendant through nodeEntries. nodeEntries sends enum items to
 * enumVariantEntries and every other node to entryForNode, which dispatches on node type. Lookup
 * tables map annotation, decorator and call names to kinds, and helpers pull names and first
 * string arguments through the DiscoveryContext. Results are deduplicated by kind, name and start
 * line, keeping the first in traversal order.
 */
package apidoc.scan

import com.altatix.apidoc.ApiEntry

/**
 * Collects the framework-agnostic [ApiEntry] facts of a file by walking its tree.
 */
object ApiEntryExtractor {
    /** Every [ApiEntry] of the file, deduplicated by kind, name and start line. */
    fun collectEntries(ctx: DiscoveryContext): List<ApiEntry> =
        ctx.tree.root.descendants()
            .flatMap { nodeEntries(ctx, it) }
            .distinctBy { dedupKey(it) }
            .toList()

    /**
     * Yields at most one entry per node, and null for unhandled node types. An early `return null`
     * inside any branch exits the whole function, so a missing name or string drops the node
     * entirely.
     */
    private fun entryForNode(ctx: DiscoveryContext, node: SyntaxNode): ApiEntry? { return when (node.type) {
        "class_declaration" -> {
            // One declaration call: `class CreateUserCommand : CliktCommand()`.
            superTypesWithArgs(ctx, node).firstNotNullOfOrNull { (base, args) ->
                val decl = extractName(ctx, node) ?: return@firstNotNullOfOrNull null
                // The suffix must be proper: "GreeterImplBase" serves "Greeter", while a bare
                // "ImplBase" is rejected by the length check. "CoroutineImplBase" is tried first,
                // so "GreeterCoroutineImplBase" yields "Greeter" rather than "GreeterCoroutine".
                val rpcBase = rpcBaseSuffixes.firstOrNull { base.endsWith(it) && base.length > it.length }
                when {
                    // The command name passed to the CliktCommand superclass constructor is the
                    // real CLI verb; fall back to the kebab-cased declaration name without it.
                    base in cliCommandClasses -> {
                        // An argument counts when it has a single child (positional) or its first
                        // child reads "name" (named), and its last child is read as a string.
                        // CliktCommand(name = "create-user") gives "create-user"; with no usable
                        // argument, CreateUserCommand becomes "create-user".
                        val name = args.firstNotNullOfOrNull { arg ->
                            arg.children().takeIf { it.size == 1 || it.firstOrNull()?.let { first -> ctx.sourceText(first) } == "name" }
                                ?.lastOrNull()?.let { ctx.stringValue(it) }
                        } ?: decl.removeSuffix("Command").toKebabCase()
                        ApiEntry("command", name, null, source = ctx.evidenceOf(node))
                    }
                    rpcBase != null ->
                        ApiEntry("rpc-serves", base.removeSuffix(rpcBase), null, source = ctx.evidenceOf(node))
                    else -> null
                }
            }
        }
        // Enum variants are collected by enumVariantEntries.
        "enum_item" -> null
        // JVM annotations such as @Scheduled, @KafkaListener, @QueryMapping
        "annotation", "marker_annotation" -> {
            // Annotations whose name and values cannot be resolved produce nothing.
            val annotationSite = AnnotationSites.annotationSiteOf(ctx, node) ?: return null
            // Skip if we can't find the declaration node
            val decl = annotatedDeclaration(node) ?: return null

            // GraphQL resolvers
            graphqlOperations[annotationSite.name]?.let { operationKind ->
                val resolver = if (annotationSite.name.endsWith("Mapping") || annotationSite.name.startsWith("Dgs")) operationKind else null
                // Only names ending in Mapping or starting with Dgs qualify here. Plain Query,
                // Mutation and Subscription annotations fall through to annotationKinds, which has
                // no entry for them.
                if (resolver != null) {
                    // An explicit string value such as @QueryMapping("users") wins over the method
                    // name.
                    val methodName = firstValidString(ctx, annotationSite.values) ?: extractName(ctx, decl) ?: return null
                    return ApiEntry("graphql", methodName, resolver, ctx.evidenceOf(decl))
                }
            }

            // Names absent from annotationKinds, including rejected GraphQL names, yield no entry.
            val kind = annotationKinds[annotationSite.name] ?: return null
            val name = extractName(ctx, decl) ?: return null
            // The target is the first usable string among the annotation values, or null.
            val target = firstValidString(ctx, annotationSite.values)
            ApiEntry(kind, name, target, source = ctx.evidenceOf(decl))
        }

        // Python and TypeScript decorators
        "decorator" -> {
            // Keeps the decorator text without the @ and without any argument list, so
            // "@app.task(bind=True)" gives "app.task".
            val name = ctx.sourceText(node).removePrefix("@").substringBefore('(').trim()
            val parent = node.parent ?: return null
            // Inside a class body decorators are siblings of the member, so the decorated member
            // is the first non-decorator node after this one. Elsewhere the parent's definition
            // field is used, or the parent itself.
            val defNode = (if (parent.type == "class_body") {
                parent.children().dropWhile { it != node }.firstOrNull { it.type != "decorator" }
            } else {
                parent.field("definition") ?: parent
            }) ?: return null

            // Arguments come from parsing the decorator's first named child as a call; a bare
            // decorator has none.
            val args = node.firstNamedChild()?.let { CallSiteParser.callSite(ctx, it) }?.arguments ?: emptyList()

            // GraphQL resolvers
            graphqlOperations[name]?.let { operationKind ->
                val resolver = if (defNode.type in functionNodeTypes) operationKind else null
                // Only decorators on a function or method node become GraphQL entries; on other
                // nodes the name falls through to jobKinds.
                if (resolver != null) {
                    // An object argument's `name` key supplies the operation name, so @Query({
                    // name: "users" }) gives "users"; otherwise the function's own name is used.
                    val methodName = args.firstNotNullOfOrNull {
                        when (it.type) {
                            "object" -> it.children()
                                .firstOrNull { it.field("key")?.let { key -> ctx.sourceText(key) } == "name" }
                                ?.field("value")?.let { ctx.stringValue(it) }

                            else -> null
                        }
                    } ?: extractName(ctx, defNode) ?: return null
                    return ApiEntry("graphql", methodName, resolver, ctx.evidenceOf(defNode))
                }
            }

            // Lookup uses the part after the last dot, so "app.task" and "celery.shared_task" both
            // match.
            val kind = jobKinds[name.substringAfterLast('.')] ?: return null
            // An unqualified `@task` is skipped, while "app.task" is kept.
            if (kind == "job" && '.' !in name && name == "task") return null
            val decName = extractName(ctx, defNode) ?: return null
            val target = firstValidString(ctx, args)
            ApiEntry(kind, decName, target, source = ctx.evidenceOf(defNode))
        }

        // Calls: gRPC server registration, clap commands, cron and CLI builders
        "call", "call_expression" -> {
            val site = CallSiteParser.callSite(ctx, node) ?: return null
            // Branches are tried in order and the first match wins. "Register" plus "Server" is 14
            // characters, so the length check keeps the service name non-empty:
            // RegisterGreeterServer(s, impl) gives "Greeter", and add_GreeterServicer_to_server
            // gives "Greeter" too.
            when {
                // Go gRPC: RegisterXxxServer(server, impl)
                site.name.startsWith("Register")
                        && site.name.endsWith("Server")
                        && site.name.length > 14
                        && site.arguments.size == 2 ->
                    ApiEntry(
                        "rpc-serves",
                        site.name.removePrefix("Register").removeSuffix("Server"),
                        null,
                        source = ctx.evidenceOf(node)
                    )

                // gRPC python
                site.name.startsWith("add_") && site.name.endsWith("Servicer_to_server") ->
                    ApiEntry(
                        "rpc-serves",
                        site.name.removePrefix("add_").removeSuffix("Servicer_to_server"),
                        null,
                        source = ctx.evidenceOf(node)
                    )

                // cli rust
                site.name == "Command::new" && ctx.source.text.contains("clap") -> {
                    // The clap check is a substring test over the whole source text. A
                    // Command::new without a string first argument yields nothing.
                    val name = site.arguments.firstOrNull()?.let(ctx::stringValue) ?: return null
                    ApiEntry("command", name, null, source = ctx.evidenceOf(node))
                }

                else -> {
                    // The key pairs the receiver's last segment with the call name, so
                    // program.command(...) looks up ("program", "command"). Calls without a
                    // receiver have a null first element and never match.
                    val kind =
                        callKinds[Pair(site.receiver?.substringAfterLast('.'), site.name)] ?: return null
                    // The first argument is unwrapped by argumentValue before it is read as a
                    // string.
                    val name = site.arguments.firstOrNull()?.let { ctx.stringValue(CallSiteParser.argumentValue(ctx, it)) } ?: return null
                    if (kind == "command") {
                        // Commands keep only the first word, so "serve <port>" gives "serve".
                        ApiEntry(kind, name.substringBefore(' '), null, source = ctx.evidenceOf(node))
                    } else {
                        // Scheduled calls use the first string argument as both name and target.
                        ApiEntry(kind, name, name, source = ctx.evidenceOf(node))
                    }
                }
            }
        }

        // BullMQ `new Worker("queue", ...)`
        "new_expression" -> {
            val constructorName = node.field("constructor")?.let { ctx.sourceText(it) }
            // Requires the constructor text to be exactly "Worker" and "bullmq" to appear anywhere
            // in the source.
            if (constructorName == "Worker" && ctx.source.text.contains("bullmq")) {
                // The queue name is the string value of the first named argument.
                val queue = node.field("arguments")?.namedChildren()?.firstOrNull()?.let { ctx.stringValue(it) } ?: return null
                ApiEntry("job", queue, "BullMQ worker", ctx.evidenceOf(node))
            } else {
                null
            }
        }

        // Go. `return &cobra.Command{ Use: "greet ..." }`
        "composite_literal" -> {
            // The type is matched on its exact source text.
            val type = node.field("type")?.let { ctx.sourceText(it) }
            if (type != "cobra.Command") {
                return null
            }

            // Finds the keyed element Use, takes the first string among its value's children and
            // keeps the first word, so "greet [name]" gives "greet".
            val commandName = node.field("body")?.children()
                ?.firstOrNull { it.type == "keyed_element" && it.field("key")?.let { c -> ctx.sourceText(c) } == "Use" }
                ?.field("value")
                ?.let { it.namedChildren().firstNotNullOfOrNull { child -> ctx.stringValue(child) } }
                ?.substringBefore(' ')
                ?: return null

            ApiEntry("command", commandName, null, source = ctx.evidenceOf(node))
        }
        else -> null
    }
    }

    /**
     * Maps an annotation's simple name to an entry kind.
     */
    private val annotationKinds = mapOf(
        "Scheduled" to "scheduled",
        "Schedules" to "scheduled", "Schedule" to "scheduled",
        "KafkaListener" to "job", "SqsListener" to "job", "RabbitListener" to "job",
        "JmsListener" to "job", "Incoming" to "job", "StreamListener" to "job",
        "PubSubListener" to "job", "ServiceBusListener" to "job", "Topic" to "job", "Queue" to "job",
        "Command" to "command",
    )
    /**
     * Maps operation names to GraphQL operation kinds. Annotations and decorators share this map,
     * each applying its own extra check.
     */
    private val graphqlOperations = mapOf(
        "QueryMapping" to "query", "MutationMapping" to "mutation", "SubscriptionMapping" to "subscription",
        "DgsQuery" to "query", "DgsMutation" to "mutation", "DgsSubscription" to "subscription",
        "Query" to "query", "Mutation" to "mutation", "Subscription" to "subscription"
    )
    /**
     * Base classes whose subclasses are CLI commands, matched by simple name.
     */
    private val cliCommandClasses = setOf(
        "CliktCommand", "NoOpCliktCommand", "SuspendingCliktCommand", "SuspendingNoOpCliktCommand",
    )
    private val rpcBaseSuffixes = listOf("CoroutineImplBase", "ImplBase")

    private val functionNodeTypes = setOf("method_definition", "function_declaration", "method_declaration")
    /**
     * Keyed by the decorator name's last dotted segment.
     */
    private val jobKinds = mapOf(
        "scheduled_job" to "scheduled", "periodic_task" to "scheduled", "Cron" to "scheduled",
        "Interval" to "scheduled", "repeat_every" to "scheduled",
        "task" to "job", "shared_task" to "job", "actor" to "job", "Process" to "job", "Processor" to "job",
        "EventPattern" to "job", "MessagePattern" to "job", "OnEvent" to "job",
        "command" to "command",
    )
    /**
     * Keyed by (receiver's last segment, call name).
     */
    private val callKinds = mapOf(
        ("cron" to "schedule") to "scheduled",
        ("schedule" to "scheduleJob") to "scheduled",
        ("program" to "command") to "command",
        ("yargs" to "command") to "command",
        ("cli" to "command") to "command",
    )
    /**
     * Node types that extractName accepts as a name.
     */
    private val identifierNodeTypes = setOf("name", "function_name", "simple_identifier", "identifier", "type_identifier")

    /**
     * For each supertype entry, pairs its simple name after the last dot with the argument nodes
     * of its constructor call. Supertypes listed without a constructor call get an empty list.
     */
    private fun superTypesWithArgs(ctx: DiscoveryContext, node: SyntaxNode): List<Pair<String, List<SyntaxNode>>> =
        node.children()
            .filter { it.type == "delegation_specifier" || it.type == "superclass" }
            .mapNotNull { spec ->
                val invocation = spec.childOfType("constructor_invocation")
                val userType = invocation?.childOfType("user_type")
                    ?: spec.namedChildren().firstOrNull {
                        it.type == "user_type" || it.type == "type_identifier" || it.type == "scoped_type_identifier"
                    }
                    ?: return@mapNotNull null
                ctx.sourceText(userType).substringAfterLast('.') to
                    (invocation?.childOfType("value_arguments")?.children() ?: emptyList())
            }

    /** Variants of an enum deriving clap's `Subcommand`. Each variant is a command. */
    private fun enumVariantEntries(ctx: DiscoveryContext, node: SyntaxNode): List<ApiEntry> {
        // Siblings of the enum, used to find the attributes written just before it.
        val items = node.parent?.children() ?: emptyList()
        // Only the unbroken run of attributes and comments directly above the enum counts.
        val preceding = items.take(items.indexOf(node)).takeLastWhile { it.type == "attribute_item" || it.isComment() }
        // check if the enum derives Subcommand, that is, check if it has `#[derive(Subcommand)]`
        if (preceding.none { item -> item.namedChildren().any { it.type == "identifier" && ctx.sourceText(it) == "Subcommand" } }) return emptyList()
        val variants = node.field("body")?.children() ?: return emptyList()
        // Each variant's own attributes are the unbroken run directly before it in the body.
        return variants.withIndex().filter { it.value.type == "enum_variant" }.mapNotNull { (idx, item) ->
            val attributes = variants.take(idx).takeLastWhile { it.type == "attribute_item" || it.isComment() }
            // `#[command(name = "...")]` overrides the variant name
            val name = attributes.firstNotNullOfOrNull { attr ->
                val tokens = attr.namedChildren().toList()
                // Takes the first string after the identifier "name", so #[command(name = "ls")]
                // gives "ls".
                tokens.withIndex()
                    .firstOrNull { (_, token) -> token.type == "identifier" && ctx.sourceText(token) == "name" }
                    ?.let { (nameIndex, _) -> tokens.drop(nameIndex + 1).firstNotNullOfOrNull { ctx.stringValue(it) } }
            }
            val variantName = item.field("name")?.let { ctx.sourceText(it) } ?: return@mapNotNull null
            // Without an override, the variant name is kebab-cased: ListAll becomes "list-all".
            ApiEntry("command", name ?: variantName.toKebabCase(), null, source = ctx.evidenceOf(item))
        }
    }

    /**
     * A hyphen goes before an uppercase letter only when the previous character is not uppercase,
     * so runs of capitals stay joined: "CreateUser" gives "create-user", and "HTTPServer" gives
     * "httpserver".
     */
    private fun String.toKebabCase() = buildString {
        for (i in this@toKebabCase.indices) {
            val ch = this@toKebabCase[i]
            if (ch.isUpperCase() && i > 0 && !this@toKebabCase[i - 1].isUpperCase()) append('-')
            append(ch.lowercaseChar())
        }
    }

    /** The first node of the chain that is not a modifiers list, i.e. the annotated declaration. */
    private fun annotatedDeclaration(node: SyntaxNode): SyntaxNode? {
        // Climbs past modifiers and parameter_modifiers wrappers to the first ancestor that is
        // neither.
        return generateSequence(node.parent) { it.parent }.find { it.type != "modifiers" && it.type != "parameter_modifiers" }
    }
    /**
     * Tries the name field first, then a direct identifier child, then a name field or identifier
     * one level down. The text is trimmed and rejected when empty or longer than 120 characters.
     */
    private fun extractName(ctx: DiscoveryContext, node: SyntaxNode): String? {
        // Try various name extraction strategies
        val direct = node.field("name")
            ?: node.children().firstOrNull { it.type in identifierNodeTypes }
            ?: node.children().firstNotNullOfOrNull { it.field("name") ?: it.children().firstOrNull { c -> c.type in identifierNodeTypes } }
        return direct?.let { ctx.sourceText(it) }?.trim()?.takeIf { it.isNotEmpty() && it.length <= 120 }
    }
    /**
     * Takes the first string among the given nodes and their named children. A blank string or one
     * over 120 characters yields null rather than trying later nodes.
     */
    private fun firstValidString(ctx: DiscoveryContext, nodes: List<SyntaxNode>) =
        nodes.firstNotNullOfOrNull { n -> ctx.stringValue(n) ?: n.namedChildren().firstNotNullOfOrNull { ctx.stringValue(it) } }
            ?.takeIf { it.isNotBlank() && it.length <= 120 }

    /**
     * Enum items expand to one entry per variant here, which is why entryForNode returns null for
     * them.
     */
    private fun nodeEntries(ctx: DiscoveryContext, node: SyntaxNode): Sequence<ApiEntry> = if (node.type == "enum_item")
        enumVariantEntries(ctx, node).asSequence() else sequenceOf(entryForNode(ctx, node)).filterNotNull()
    /**
     * Entries of the same kind and name starting on the same line collapse into the first one
     * found.
     */
    private fun dedupKey(entry: ApiEntry) = Triple(entry.kind, entry.name, entry.source.startLine)
}
