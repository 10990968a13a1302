package com.altatix.apidoc

import apidoc.scan.ApiScanner
import apidoc.scan.AppDispatchers
import apidoc.scan.CacheRegistry
import apidoc.scan.DocFormatDetector
import apidoc.scan.DocumentWriter
import apidoc.scan.EndpointDeduper
import apidoc.scan.ApiException
import apidoc.scan.FileIndex
import apidoc.scan.ModelEnricher
import apidoc.scan.OpenApiJson
import apidoc.scan.OperationFinder
import apidoc.scan.PatternCatalog
import apidoc.scan.ResultCache
import apidoc.scan.RevisionStore
import apidoc.scan.TaskNotifier
import apidoc.scan.ThrowableInfo
import apidoc.scan.ApiDiffer
import com.altatix.cache.MemoryPolicy
import com.altatix.client.request.ApiDocRequest
import com.altatix.client.request.ApiSpecImportRequest
import com.altatix.client.request.OperationDescriptionRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.codewriter.Author
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

/** Orchestrates file discovery, syntax-tree extraction and optional model descriptions. */
class ApiDocManager(
    private val index: FileIndex,
    private val notifier: TaskNotifier = TaskNotifier.None,
    private val enricher: ModelEnricher? = null,
    private val scanner: ApiScanner = ApiScanner(),
    /** Scope backing the result caches. */
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    /**
     * Reads and writes API documents. `null` when the host cannot write; importing
     * and describing an endpoint then answer `503`.
     */
    private val writer: DocumentWriter? = null,
    /** Other revisions' files for the contract comparison. */
    private val revisions: RevisionStore? = null,
) {
    /**
     * One generated draft per (workspace, fingerprint, title, version). Entries of a
     * superseded fingerprint are evicted before each lookup, size bounded by [MemoryPolicy].
     */
    private val draftCache = ResultCache<DraftKey, ApiDocResult>(
        scope,
        MemoryPolicy(8L, CacheTtl),
    )

    /**
     * File inventory + syntax-tree extraction per workspace fingerprint; entries of a
     * superseded fingerprint are evicted as a unit.
     */
    private val scanCache = ResultCache<ScanKey, Scanned>(
        scope,
        MemoryPolicy(8L, CacheTtl),
    )

    /** Contract diffs: the base side is a resolved revision, so only the working-tree head churns. */
    private val contractCache = ResultCache<ContractKey, ApiContractResult>(
        scope,
        MemoryPolicy(8L, CacheTtl),
    )

    /**
     * These labels are the names the registry shows for each cache.
     */
    fun registerCaches(registry: CacheRegistry) {
        registry.register("API docs · drafts from the code", draftCache)
        registry.register("API docs · scans of the code", scanCache)
        registry.register("API docs · contracts in review", contractCache)
    }

    /** Generate (or reuse) the cached draft for [request]'s spec over the workspace at its fingerprint. */
    suspend fun generateDraft(request: ApiDocRequest = ApiDocRequest()): ApiDocResult {
        val rootPath = index.root()
        // Requests for an existing document or for model enrichment bypass the cache.
        if (rootPath == null || request.sourceFile != null || request.enrich) {
            // The result is not cached when no folder is open; generation then fails with 409 from
            // loadScan or collectInputs.
            return runGeneration(request)
        }
        val key = DraftKey(rootPath.toString(), this.fingerprint(), request.title, request.version)
        // Only entries of this same root with an older fingerprint are dropped. Drafts of other
        // workspaces stay until the TTL or size bound removes them.
        draftCache.evict { it.root == key.root && it.fingerprint != key.fingerprint }
        return draftCache.get(key) { runGeneration(request) }
    }

    private suspend fun runGeneration(request: ApiDocRequest): ApiDocResult {
        val task = notifier.begin(Work("apidoc-generate", "API documentation", index.root()?.toString()))
        try {
            val result = this.buildResult(request)
            task.complete("${result.endpoints.size} endpoints documented.")
            return result
        } catch (cancel: CancellationException) {
            task.cancel()
            throw cancel
        } catch (interrupted: InterruptedException) {
            task.cancel()
            throw interrupted
        } catch (failure: Throwable) {
            task.fail(ThrowableInfo.of(failure))
            throw failure
        }
    }

    private suspend fun buildResult(request: ApiDocRequest): ApiDocResult {
        // A null sourceFile generates from extraction; a value validates that existing OpenAPI document.
        if (request.title.isBlank() || request.title.length > 200 || request.version.isBlank() || request.version.length > 100) {
            throw ApiException(400, "Supply a title (1–200 characters) and version (1–100 characters).")
        }
        // Enrichment targets a freshly extracted endpoint, never an existing document.
        if (request.sourceFile != null && request.enrich) {
            throw ApiException(400, "Model enrichment applies to extracted endpoints, not existing documents.")
        }
        val scanned = if (request.sourceFile == null) loadScan() else null
        // Only a request naming a sourceFile reaches collectInputs here. Every other request
        // reuses the cached inventory.
        val inputs = scanned?.inputs ?: runInterruptible(Dispatchers.IO) { collectInputs(request.sourceFile) }
        val existing = inputs.existing
        if (existing != null) {
            val document = runInterruptible(Dispatchers.IO) { OpenApiJson.parse(existing) }
            // Checked after the blocking parse, so a document read from a folder that was closed
            // or switched meanwhile is never returned.
            this.ensureRootUnchanged(inputs.root)
            return ApiDocResult(document, emptyList(), inputs.diagnostics, inputs.specs)
        }
        // Reuse the cached scan when there is one.
        val scan = scanned?.scan
            ?: runInterruptible(AppDispatchers.Workspace) { scanner.scan(inputs.sources) }
        val endpoints = if (!request.enrich) {
            scan.endpoints
        } else {
            val enrichModel = enricher
                ?: throw ApiException(503, "No API description model is configured.")
            val descriptions = enrichModel.describe(scan.endpoints)
            // An endpoint the model returned nothing for gets a null description rather than
            // failing the draft.
            scan.endpoints.map { it.copy(description = descriptions[it.id]) }
        }
        val enriched = ApiScan(endpoints, inputs.diagnostics + scan.diagnostics)
        val document = runInterruptible(Dispatchers.IO) { buildDocument(request, enriched) }
        // The root may have changed during scanning or enrichment, so it is checked again before
        // this result can be cached under the old root's key.
        this.ensureRootUnchanged(inputs.root)
        return ApiDocResult(document, endpoints, enriched.diagnostics, inputs.specs)
    }

    private fun buildDocument(request: ApiDocRequest, scan: ApiScan) =
        OpenApiJson.build(request.title.trim(), request.version.trim(), scan)

    /**
     * The workspace inventory's fingerprint: a SHA-256 over each candidate source file's
     * path and on-disk size + mtime. Content is not read.
     */
    suspend fun fingerprint(): String = runInterruptible(Dispatchers.IO) {
        val rootPath = index.root() ?: throw ApiException(409, "Open a folder to generate API documentation.")
        val digest = MessageDigest.getInstance("SHA-256")
        // The version is hashed first, so changing it gives every workspace a new fingerprint and
        // makes cached drafts and scans miss.
        digest.update("$FingerprintVersion\n".toByteArray(Charsets.UTF_8))
        // Key the fingerprint on exactly the candidate set the scan parses
        // (see [rankSourceFiles]).
        for (file in this.rankSourceFiles(index.tree().files)) {
            // runInterruptible delivers cancellation as a thread interrupt, and this loop may
            // cover thousands of files, so the flag is polled on each one.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // A file that cannot be read hashes with a null size and modification time.
            val attributes = runCatching {
                Files.readAttributes(rootPath.resolve(file), BasicFileAttributes::class.java)
            }.getOrNull()
            val size = attributes?.size()
            val modified = attributes?.lastModifiedTime()?.toMillis()
            digest.update("$file\u0000$size\u0000$modified\n".toByteArray(Charsets.UTF_8))
        }
        // SHA-256 gives 32 bytes, which is 64 lowercase hex characters.
        HexFormat.of().formatHex(digest.digest())
    }

    /** The OpenAPI and Swagger documents of the open folder, sorted by path. */
    suspend fun listSpecFiles(): List<String> = runInterruptible(Dispatchers.IO) {
        if (index.root() == null) throw ApiException(409, "Open a folder to generate API documentation.")
        index.tree().files
            .filter { specFilePattern.matches(it.substringAfterLast('/').lowercase(Locale.ROOT)) }
            .sorted()
    }

    /**
     * The routes extracted from [file]. An empty list when no folder is open, the
     * file's language is not recognized, it cannot be read, or the scanner finds
     * nothing to extract from it.
     */
    suspend fun routesForFile(file: String): List<ApiRoute> {
        if (index.root() == null || ApiScanner.language(file) == null) return emptyList()
        val text = runInterruptible(Dispatchers.IO) { this@ApiDocManager.readSource(file) } ?: return emptyList()
        val canParse = runInterruptible(AppDispatchers.Workspace) { this@ApiDocManager.canReuseScan(file, text) }
        // Routes come from the shared workspace scan filtered to this file. The file's own text
        // only decides whether that scan can serve it.
        return if (!canParse) emptyList() else this.loadScan().scan.toRoutes().filter { it.file == file }
    }

    /** The workspace's routes, their deduplicated endpoints and the scan's diagnostics. */
    suspend fun listEndpoints(): ApiEndpointList {
        if (index.root() == null) return ApiEndpointList(emptyList(), emptyList(), emptyList())
        val scan = this.loadScan().scan
        val routes = scan.toRoutes()
        val diagnostics =
            scan.diagnostics.filterNot { diagnostic -> diagnostic.code == PartialCoverage }
        return ApiEndpointList(routes, EndpointDeduper.endpoints(routes), diagnostics)
    }

    /** The scan's pages and actions. */
    suspend fun listRoutes(): ApiRouteMap {
        if (index.root() == null) return ApiRouteMap(emptyList(), emptyList())
        val scan = this.loadScan().scan
        return ApiRouteMap(scan.pages, scan.actions)
    }

    /** The generated draft, encoded as json or yaml. */
    suspend fun exportDocument(request: ApiDocRequest, format: String): String {
        // The format is rejected before generateDraft, so a bad format never starts a scan.
        if (format != "json" && format != "yaml") throw ApiException(400, "API document format must be json or yaml.")
        val result = this.generateDraft(request)
        return runInterruptible(Dispatchers.IO) { OpenApiJson.encode(result.document, format) }
    }

    /** The inventory and scan of the open folder, cached per fingerprint. */
    private suspend fun loadScan(): Scanned {
        val root = index.root() ?: throw ApiException(409, "Open a folder to generate API documentation.")
        val key = ScanKey(root.toString(), this.fingerprint())
        scanCache.evict { it.root == key.root && it.fingerprint != key.fingerprint }
        // The fill runs only on a miss for this root and fingerprint, and it shares the inventory
        // with generateDraft.
        return scanCache.get(key) {
            val inputs = runInterruptible(Dispatchers.IO) { this@ApiDocManager.collectInputs(null) }
            val scan = runInterruptible(AppDispatchers.Workspace) { this@ApiDocManager.scanner.scan(inputs.sources) }
            Scanned(inputs, scan)
        }
    }

    suspend fun importSpec(request: ApiSpecImportRequest): Map<String, String> {
        val root = index.root() ?: throw ApiException(409, "Open a folder first.")
        val specWriter = writer ?: throw ApiException(503, "The API document writer is unavailable.")
        // Candidate names for the document, tried in order.
        val candidates = DocFormatDetector.candidatePaths(request.name) ?: throw ApiException(
            422,
            "Choose an OpenAPI or Swagger file: .json, .yaml or .yml.",
        )
        // The limit is in UTF-8 bytes, not characters: 512 × 1024 = 524,288.
        if (request.text.toByteArray(Charsets.UTF_8).size > MaxBytes) throw ApiException(413, "The API document exceeds 512 KiB.")
        // The document is parsed only to reject unreadable text before anything is written. A
        // parse error propagates.
        runInterruptible(Dispatchers.IO) { parseSpec(request) }
        val existing = this.listSpecFiles().toSet()
        // At most ImportLimit (20) names are tried. The first name not already present is written,
        // and an existing name is only accepted when its text matches exactly.
        for (candidate in candidates.take(ImportLimit)) {
            val absolutePath = root.resolve(candidate).toAbsolutePath().toString()
            if (candidate !in existing) {
                // The root is checked right before the write, so a folder switched during parsing
                // or listing is never written to.
                this.ensureRootUnchanged(root)
                specWriter.write(absolutePath, request.text, Author.USER)
                return mapOf("sourceFile" to candidate)
            }
            // A document of that name with the same text is this import already: nothing is written.
            val file = specWriter.read(absolutePath)
            // Re-importing identical text returns the existing name, so the import is idempotent.
            if (file.text == request.text) return mapOf("sourceFile" to candidate)
        }
        throw ApiException(
            409,
            "There are already $ImportLimit documents of that name under $OutputDirectory/. Remove one first.",
        )
    }

    /** Describe an extracted operation from its stored source and persist only the matching spec operation. */
    suspend fun describeEndpoint(request: OperationDescriptionRequest): Map<String, String> {
        val root = index.root() ?: throw ApiException(409, "Open a folder first.")
        val sourceFile = request.sourceFile ?: throw ApiException(400, "Choose an API document.")
        val task = notifier.begin(
            Work(
                "apidoc-description",
                "Describe ${request.method} ${request.path}",
                root.toString(),
            ),
        )
        return try {
            val saver =
                writer ?: throw ApiException(503, "The API document writer is unavailable.")
            // Only a listed spec file may be read or rewritten, so sourceFile cannot name an
            // arbitrary path under the root.
            if (sourceFile !in listSpecFiles()) throw ApiException(404, "Choose an existing API document.")
            val absolutePath = root.resolve(sourceFile).toAbsolutePath().toString()
            val file = saver.read(absolutePath)
            val endpoint = runInterruptible(Dispatchers.IO) { specEndpoint(file.text, request.method, request.path) }
                ?: throw ApiException(
                    422,
                    "$sourceFile does not say which code handles ${request.method.uppercase()} ${request.path}.",
                )
            // The document's operation is located before the model is called, so a document that
            // cannot be updated fails without model work.
            val describe = runInterruptible(Dispatchers.Default) { describerFor(file, request) }
            this.ensureRootUnchanged(root)
            val model = enricher ?: throw ApiException(503, "Choose a model in Settings to describe this endpoint.")
            val description = model.describe(listOf(endpoint))[endpoint.id]
                ?: throw ApiException(422, "The model could not describe this endpoint from its handler.")
            // The model call can be long, so the root is checked again before the document is
            // rewritten.
            this.ensureRootUnchanged(root)
            val updated = runInterruptible(Dispatchers.Default) { invokeDescriber(describe, description) }
            // The same 524,288-byte limit as imports applies to the rewritten document.
            if (updated.toByteArray(Charsets.UTF_8).size > MaxBytes) throw ApiException(413, "The updated document would exceed the 512 KiB API document limit.")
            // Saved against the version of the document that was read.
            saver.update(absolutePath, updated, file.version, Author.ASSISTANT)
            task.complete("Saved the description to $sourceFile.")
            mapOf("sourceFile" to sourceFile, "description" to description)
        } catch (cancel: CancellationException) {
            task.cancel()
            throw cancel
        } catch (interrupted: InterruptedException) {
            task.cancel()
            throw interrupted
        } catch (failure: Throwable) {
            task.fail(ThrowableInfo.of(failure))
            throw failure
        }
    }

    /**
     * The endpoint contract between two snapshots (revisions to each other, or a
     * revision to the current working tree). The same scanner reads whatever
     * sources the chosen side has.
     */
    suspend fun compareContracts(base: String, head: String): ApiContractResult {
        val root = index.root() ?: throw ApiException(409, "Open a folder to compare its API.")
        val source = revisions ?: throw ApiException(503, "This folder's other revisions cannot be read.")
        val baseSha = source.resolve(base) ?: throw ApiException(404, "$base names no revision of this folder.")
        // The working tree is keyed by its fingerprint, so any size or mtime change in a candidate
        // file is a cache miss. A resolved revision stays a hit.
        val headSha = if (head == "WORKTREE") "worktree:" + this.fingerprint()
        else source.resolve(head) ?: throw ApiException(404, "$head names no revision of this folder.")
        val key = ContractKey(root.toString(), baseSha, headSha)
        // Only working-tree heads churn. This drops older `worktree:` heads for the same root and
        // base, and keeps heads that are resolved revisions because they never go stale.
        contractCache.evict { it.root == key.root && it.base == key.base && it.head.startsWith("worktree:") && it.head != key.head }
        return contractCache.get(key) {
        val task = notifier.begin(
            Work(
                "apidoc-contract",
                "API contract $base → $head",
                root.toString(),
            ),
        )
        try {
        val warnings = arrayListOf<String>()
        val baseResult = scanRevision(source, base, warnings)
        val headResult =
            if (head == "WORKTREE") this@ApiDocManager.loadScan().scan
            else scanRevision(source, head, warnings)
        this@ApiDocManager.ensureRootUnchanged(root)
        val result = ApiContractResult(
            base,
            head,
            baseResult.countRoutes(),
            headResult.countRoutes(),
            ApiDiffer.diff(baseResult, headResult),
            warnings,
        )
        task.complete(
            if (result.changes.isEmpty()) "No endpoint changed."
            else "${result.changes.size} endpoints changed.",
        )
        result
        } catch (cancel: CancellationException) {
        task.cancel()
        throw cancel
        } catch (interrupted: InterruptedException) {
        task.cancel()
        throw interrupted
        } catch (failure: Throwable) {
        task.fail(ThrowableInfo.of(failure))
        throw failure
        }
        }
    }

    private suspend fun scanRevision(source: RevisionStore, rev: String, warnings: MutableList<String>): ApiScan {
        // Only files that pass the live scan's source filter are read from the revision.
        val blobs = source.readFiles(rev, ::isSourceFile)
        // The same read budgets the live scan applies.
        val paths = this.rankSourceFiles(blobs.keys.toList())
        // The warning reports the full candidate count, for example "Only 4000 of 5200".
        if (paths.size > MaxFiles) warnings.add("Only $MaxFiles of ${paths.size} source files at $rev are read: those that declare routes first.")
        val kept = arrayListOf<ApiSource>(); var chars = 0
        for (path in paths.take(MaxFiles)) {
            val text = blobs.getValue(path)
            // Here oversized files are skipped before they count toward the budget, and sizes are
            // measured in characters, not bytes.
            if (text.length > MaxSourceChars) continue
            chars += text.length
            // The file that crosses the budget is dropped and every later file is unread, so the
            // revision's endpoints are partial.
            if (chars > MaxTotalChars) {
                warnings.add("The 32 MiB source budget was reached at $rev; its endpoints are partial.")
                break
            }
            kept.add(ApiSource(path, text))
        }
        return runInterruptible(AppDispatchers.Workspace) { this@ApiDocManager.scanner.scan(kept) }
    }

    /** Endpoints and WebSockets with a path as routes, without duplicates, sorted by file, line, method and path. */
    private fun ApiScan.toRoutes(): List<ApiRoute> =
        (endpoints.map {
            ApiRoute(
                it.method.uppercase(Locale.ROOT),
                it.path,
                it.framework,
                it.source.startLine,
                it.source.endLine,
                false,
                it.handler,
                it.source.file,
                it.description,
                it.mount,
                it.dependencies,
                it.parameters,
                it.name,
            )
        } + sockets.filter { it.path != null }
            .map {
                // WebSockets become routes with method "WS" and framework "websocket" when none
                // was detected. They carry no description.
                ApiRoute(
                    "WS",
                    it.path!!,
                    it.framework ?: "websocket",
                    it.source.startLine,
                    it.source.endLine,
                    true,
                    it.handler,
                    it.source.file,
                    null,
                    it.mount,
                    it.dependencies,
                )
            })
            .distinct()
            .sortedWith(
                compareBy(ApiRoute::file, ApiRoute::line, ApiRoute::method, ApiRoute::path),
            )

    /**
     * Like toRoutes, this counts every endpoint and any
     * socket with a path.
     */
    private fun ApiScan.countRoutes(): Int =
        endpoints.size + sockets.count { it.path != null }

    /** Finds source from a stored extension: a model never receives an arbitrary snippet. */
    private fun specEndpoint(text: String, method: String, path: String): ApiEndpoint? {
        val document = OpenApiJson.parse(text)
        // Any missing or mistyped level (paths, path item, operation, x-source, file) yields null,
        // which the caller turns into 422.
        val paths = document["paths"] as? Map<*, *>
        val item = paths?.get(path) as? Map<*, *>
        val operation = item?.get(method.lowercase(Locale.ROOT)) as? Map<*, *> ?: return null
        val source = operation["x-source"] as? Map<*, *> ?: return null
        val file = source["file"] as? String ?: return null
        // Validate against the inventory before reading: without this, a hand-written extension can read
        // any local file into model input.
        if (file !in index.tree().files) return null
        // A handler file larger than MaxSourceChars is rejected with 413 rather than
        // truncated.
        val bytes = index.read(file)
        if (bytes.size > MaxSourceChars) throw ApiException(413, "$file exceeds 256 KiB: too large to describe an endpoint from.")
        val lines = String(bytes, Charsets.UTF_8).lines()
        // startLine defaults to 1 when absent or not a number.
        val line = (source["startLine"] as? Number)?.toInt() ?: 1
        val endLine = (source["endLine"] as? Number)?.toInt()
        val ranged = endLine != null && line >= 1 && line <= endLine && line <= lines.size
        val excerpt = if (ranged) {
            lines.subList(line - 1, minOf(endLine, lines.size))
        } else {
            lines
        }
        val lowerMethod = method.lowercase(Locale.ROOT)
        // Example: "src/app.ts:10:get:/users". The model's answer is looked up by this id.
        val identifier = "$file:$line:$lowerMethod:$path"
        val upperMethod = method.uppercase(Locale.ROOT)
        val evidence = if (ranged) {
            ApiEvidence(file, line, minOf(endLine, lines.size))
        } else {
            ApiEvidence(file, 1, lines.size)
        }
        return ApiEndpoint(
            id = identifier,
            method = upperMethod,
            path = path,
            framework = "",
            source = evidence,
            handler = excerpt.joinToString("\n"),
        )
    }

    private fun ensureRootUnchanged(expected: Path) {
        // Fails when the open folder is no longer [expected].
        if (index.root() != expected) {
            throw ApiException(409, "The open folder changed during API extraction. Generate again.")
        }
    }

    private fun collectInputs(sourceFile: String?): Inputs {
        val root = index.root() ?: throw ApiException(409, "Open a folder to generate API documentation.")
        val inventory = index.tree()
        val diagnostics = arrayListOf<ApiDiagnostic>()
        val specs = inventory.files
            .filter { specFilePattern.matches(it.substringAfterLast('/').lowercase(Locale.ROOT)) }
            .sorted()
        // Truncation is only reported here. Extraction still runs over what the inventory
        // returned.
        if (inventory.truncated) diagnostics.add(ApiDiagnostic("INVENTORY_LIMIT", "The workspace inventory was truncated; endpoints or documents may be missing."))

        // An explicitly selected document is read as it is instead of extracting endpoints.
        if (sourceFile != null) {
            // Only a file that specFilePattern lists can be validated, so sourceFile cannot name
            // any other path.
            if (sourceFile !in specs) throw ApiException(404, "Choose an existing OpenAPI document from existingSpecs.")
            val text = index.read(sourceFile)
            if (text.size > MaxBytes) throw ApiException(413, "The existing API document exceeds 512 KiB.")
            this.ensureRootUnchanged(root)
            return Inputs(root, emptyList(), specs, diagnostics, String(text, Charsets.UTF_8))
        }
        // Existing documents are reported, but extraction still runs unless sourceFile is given.
        if (specs.isNotEmpty()) diagnostics.add(ApiDiagnostic("EXISTING_SPECS", "Existing API documents found; pass sourceFile to validate and export one: ${specs.joinToString()}"))

        val candidates = this.rankSourceFiles(inventory.files)
        if (candidates.size > MaxFiles) diagnostics.add(ApiDiagnostic("FILE_LIMIT", "Only $MaxFiles of ${candidates.size} source files are read: those that declare routes first, the UI's last."))
        val sources = arrayListOf<ApiSource>()
        var totalBytes = 0
        for (file in candidates.take(MaxFiles)) {
            // Reads can be slow and numerous, so interruption is checked before each one.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Fail closed before each read if the open folder changed.
            this.ensureRootUnchanged(root)
            // A file that cannot be read is skipped with a diagnostic rather than failing the whole scan.
            val bytes = try {
                index.read(file)
            } catch (interrupted: InterruptedException) {
                // Interrupts are rethrown before the general catch so cancellation is not recorded
                // as READ_FAILED.
                throw interrupted
            } catch (failure: Exception) {
                // The message is cut to 160 characters. A null message prints as "null".
                diagnostics.add(ApiDiagnostic("READ_FAILED", "Could not read $file: ${failure.message?.take(160)}", ApiEvidence(file, 1, 1)))
                continue
            }
            // Bytes count toward the 32 MiB budget before the per-file size check, so an omitted
            // oversized file still consumes budget.
            totalBytes += bytes.size
            // 32 × 1024 × 1024 = 33,554,432. The file that crosses it is dropped and the loop
            // stops.
            if (totalBytes > MaxTotalChars) {
                diagnostics.add(ApiDiagnostic("BYTE_LIMIT", "The 32 MiB source budget was reached; extraction is partial."))
                break
            }
            if (bytes.size > MaxSourceChars) {
                diagnostics.add(ApiDiagnostic("FILE_TOO_LARGE", "Source exceeds 256 KiB; omitted.", ApiEvidence(file, 1, 1)))
                continue
            }
            sources.add(ApiSource(file, String(bytes, Charsets.UTF_8)))
        }
        // Checked once more after the loop, so inputs from a folder switched after the last read
        // are rejected.
        this.ensureRootUnchanged(root)
        return Inputs(root, sources, specs, diagnostics, null)
    }

    /**
     * Which files are read, in what order: those that *declare* routes first,
     * components last, each rank sorted by path.
     */
    private fun rankSourceFiles(files: List<String>): List<String> = files.filter(this::isSourceFile).sortedWith(compareBy(
        { rank(it) },
        { it },
    ))

    /**
     * A file qualifies when it has a known language or a route-like path, and it is then dropped
     * if it matches the exclusion pattern.
     */
    private fun isSourceFile(path: String): Boolean = (ApiScanner.language(path) != null || PatternCatalog.routeLike.containsMatchIn(path)) &&
        !excludedPathPattern.containsMatchIn(path)

    /** The file's text, or `null` when it cannot be read. */
    private fun readSource(file: String): String? = runCatching {
        String(index.read(file), Charsets.UTF_8)
    }.getOrNull()

    private fun canReuseScan(file: String, text: String): Boolean = scanner.canExtractFromFrameworkRoutingFile(file, text)

        /** Finds the document's operation and returns the function that writes a description into it. */
        private fun describerFor(file: FileTextResponse, request: OperationDescriptionRequest): (String) -> String = OperationFinder.parse(file.text, request.method.lowercase(Locale.ROOT), request.path)

        /** The updated document text with [description] applied. */
        private fun invokeDescriber(describe: (String) -> String, description: String): String = describe(description)

        /** Parsed only to reject text that cannot be read as a document; the result is not kept. */
        private fun parseSpec(request: ApiSpecImportRequest) = OpenApiJson.parse(request.text)

    /**
     * Keys carry the workspace's absolute root so one workspace's draft never answers
     * another's, and a real [title]/[version] change is a cache miss even when the code
     * fingerprint has not moved.
     */
    private data class DraftKey(
        val root: String,
        val fingerprint: String,
        val title: String,
        val version: String,
    )

    /** A scan per workspace root and fingerprint. */
    private data class ScanKey(val root: String, val fingerprint: String)

    /** The inventory the scan ran over plus the result. */
    private data class Scanned(val inputs: Inputs, val scan: ApiScan)

    /** [base] is a resolved revision; [head] a resolved revision or `worktree:` and the working tree's fingerprint. */
    private data class ContractKey(val root: String, val base: String, val head: String)

    /** The files read for one generation, with the document found and the diagnostics so far. */
        private data class Inputs(
            val root: Path,
            /** Empty when an existing document is being validated instead of regenerated. */
            val sources: List<ApiSource>,
            val specs: List<String>,
            val diagnostics: List<ApiDiagnostic>,
            val existing: String?,
    )

    private companion object {

        // The most candidate files one scan reads; the fingerprint covers every candidate.
        private const val MaxFiles = 4_000

        // 262,144 bytes. Larger files are omitted from the scan.
        private const val MaxSourceChars = 256 * 1024

        private const val MaxTotalChars = 32 * 1024 * 1024

        /** The size limit of an API document. */
        private const val MaxBytes = 512 * 1024

        private const val ImportLimit = 20

        private const val OutputDirectory = "api"

        // This TTL is shared by the draft, scan and contract caches.
        private val CacheTtl = Duration.ofMinutes(30)

        /** Diagnostic code left out of the endpoint list. */
        private const val PartialCoverage = "PARTIAL_COVERAGE"

        /** Path words of files that declare routes. */
    private val routePattern = Regex(
        """(?i)(controller|router|routes?|handler|endpoint|resource|/api/|urls\.py$|views\.py$)""",
    )

    /** Framework config files, ranked with the route files. */
    private val configStems = setOf("next.config", "nuxt.config", "svelte.config")

        /** File extensions (or dirs) of components: read last. */
        private val componentPattern = Regex("(?i)\\.(tsx|jsx|vue|svelte)$|(^|/)(components?|hooks|features|styles)/")

    // This is matched with matches() against the lowercased file name only, so the whole name must
    // fit. "petstore.openapi.json" is not listed.
    private val specFilePattern = Regex("""(?:openapi|swagger)\.(?:json|yaml|yml)""")

    /** Tests, fixtures, build output and dependencies: never scanned. */
    private val excludedPathPattern = Regex(
        """(?:^|/)(?:test|tests|__tests__|e2e|fixtures|build|dist|\.next|\.nuxt|\.output|\.svelte-kit|node_modules|vendor|\.venv|venv)/|(?:Test|Tests)\.(?:kt|java)$|\.(?:test|spec)\.[jt]sx?$|_test\.go$|(?:^|/)test_[^/]*\.py$""",
    )

        /** 0 for files that declare routes, 2 for components, 1 for the rest. */
        fun rank(path: String): Int = when {
            // Rank 0 sorts first, so route files are read before the MaxFiles and byte budgets run
            // out.
            PatternCatalog.routeLike.containsMatchIn(path) -> 0
            path.substringAfterLast('/').substringBeforeLast('.') in configStems -> 0
            // A .tsx or .jsx file under a routes or handler path does not take rank 0 here. It
            // falls through to the component check and ranks 2, unless routeLike matched above.
            routePattern.containsMatchIn(path) && !path.endsWith(".tsx") && !path.endsWith(".jsx") -> 0
            componentPattern.containsMatchIn(path) -> 2
            else -> 1
        }

    /** Hashed first into every fingerprint. */
    private const val FingerprintVersion = "5"
    }
}
