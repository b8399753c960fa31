/*
 * Shows debugger memory as text in a virtual file by mapping address ranges to text ranges through
 * an address space of doc regions. A lookup first tries a read through docAccess. On a miss, an
 * edit asks the data layer for the range and allocates a region for it: a loading region, an error
 * region, or one built by the factory. The new region replaces whatever regions overlapped it.
 * Loading results are completed later on the EDT scope, and suspend loaders wait on loading
 * regions before reading again. Refresh requests are debounced, and disposal cancels the scope
 * before deleting the file.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.pom.Navigatable
import com.intellij.util.EventDispatcher
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XSourcePositionEx
import com.jetbrains.cidr.execution.debugger.memory.Address.Companion.coercing
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataLoadException
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataRegion
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDocAccess.DocAccessScope
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.EventListener
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.TestOnly
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * T is the element type of the data regions; DocRegionFactory turns loaded data into document
 * text. The FlowPreview opt-in covers the debounce applied to refresh requests.
 */
@OptIn(FlowPreview::class)
class CidrMemoryDoc<T : Any>(
    val project: Project,
    parentDisposable: Disposable,
    val dataProvider: CidrMemoryData.DataProvider<T>,
    private val docRegionFactory: DocRegionFactory<T>,
    fileType: FileType,
    val name: String,
    @Nls(capitalization = Nls.Capitalization.Title) val editorTabDescription: String,
    val options: CidrMemoryDocOptions = CidrMemoryDocOptions.DEFAULT
) : MemoryLineInfoProvider {

    /**
     * The file is created with this document as its owner and is deleted again by the disposable
     * below.
     */
    val virtualFile = memoryViewVirtualFileSystemInstance.createMemoryViewFile(this, name, fileType)

    /**
     * Launched blocks run on the EDT. SupervisorJob keeps one failing coroutine from cancelling
     * its siblings.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.EDT + SupervisorJob() + CoroutineName("CidrMemoryDoc"))

    val docAccess = CidrMemoryDocAccess(dataProvider, virtualFile)

    /**
     * The unchecked cast is needed because EventDispatcher.create takes a raw class, so the
     * listener's T is erased.
     */
    @Suppress("UNCHECKED_CAST")
    private val eventDispatcher = EventDispatcher.create(DocRegionListener::class.java) as EventDispatcher<DocRegionListener<T>>

    /**
     * Holds the range of the region last returned by findRegionForLine. It is resolved again
     * through the address space on each use, so a replaced region is never returned from the
     * cache.
     */
    private val lastUsedRangeForLine = AtomicReference<AddressRange>()

    /**
     * With no replay, an emission made while no collector is subscribed is dropped.
     */
    private val myRefreshRequests = MutableSharedFlow<Unit>()

    /**
     * Coroutines are cancelled first so that no pending load completion touches the file after it
     * starts being torn down. The file work then runs on the write thread.
     */
    val disposable: Disposable = Disposable {
        coroutineScope.cancel()
        AppUIExecutor.onWriteThread().execute {
            virtualFile.clearUserData()
            FileEditorManager.getInstance(project).closeFile(virtualFile)
            runWriteAction {
                virtualFile.setWritable(true)
                virtualFile.delete(this)
                @Suppress("UnstableApiUsage")
                virtualFile.isValid = false
            }
        }
    }

    /**
     * The disposable is registered before configuration and collection start, so both are tied to
     * the parent's lifetime.
     */
    init {
        Disposer.register(parentDisposable, disposable)
        options.configure(this)
        // A burst of scheduleRefresh calls yields one whole-range refresh after 500 ms without new
        // requests.
        myRefreshRequests
            .debounce(500.toDuration(DurationUnit.MILLISECONDS))
            .onEach { refresh() }
            .launchIn(coroutineScope)
    }

    fun addDocRegionListener(listener: DocRegionListener<T>) {
        eventDispatcher.addListener(listener)
    }

    /**
     * Only flags the regions overlapping range as outdated; no data is requested.
     */
    fun markOutdated(range: AddressRange = AddressRange.WHOLE) {
        docAccess.edit {
            addressSpace
                .get(range)
                .filterRegions()
                .forEach { it.markOutdated() }
        }
    }

    /**
     * Removing LoadError regions from both the address space and the text lets the next request
     * for those addresses fetch again.
     */
    fun cleanupErrors(range: AddressRange = AddressRange.WHOLE) {
        docAccess.edit {
            addressSpace
                .get(range)
                .filterRegions()
                .forEach { docRegion ->
                    if (docRegion.dataRegion is DataRegion.Completed.LoadError)
                        unallocateAndDeleteDocRegion(docRegion)
                }
        }
    }

    /**
     * emit is a suspend call, so it is launched on the scope rather than called directly.
     */
    fun scheduleRefresh() {
        coroutineScope.launch { myRefreshRequests.emit(Unit) }
    }

    /**
     * The data cache is invalidated first so each re-request fetches fresh data. Each region is
     * passed as oldDocRegion, so if the fetch is still loading, the existing text stays in place
     * instead of a new loading region.
     */
    fun refresh(range: AddressRange = AddressRange.WHOLE) {
        docAccess.edit {
            data.invalidateRange(range)
            addressSpace.get(range)
                .filterRegions()
                .forEach { region ->
                    requestRegion(region.range.start, region)
                }
        }
    }

    /**
     * Tries a cheap read first and takes the edit path, which may allocate, only on a miss.
     */
    private fun <R> readOrRequestRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R> =
        tryReadRegionInfo(address, computeInReadAction) ?: requestRegionInfo(address, computeInReadAction)

    /**
     * Returns null when no region covers address. The lambda runs inside the same read, so its
     * result matches the region's current layout.
     */
    private fun <R> tryReadRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R>? =
        docAccess.read {
            val docRegion = addressSpace.getRegion(address) ?: return@read null
            val result = computeInReadAction(docRegion)
            RegionInfo(docRegion, result)
        }

    /**
     * getRegion is checked again inside the edit because another caller may have allocated the
     * address between the failed read and this edit.
     */
    private fun <R> requestRegionInfo(address: Address, computeInReadAction: (DocRegion<T>) -> R): RegionInfo<T, R> =
        docAccess.edit {
            val docRegion = addressSpace.getRegion(address) ?: requestRegion(address, null)
            val result = computeInReadAction(docRegion)
            RegionInfo(docRegion, result)
        }

    /**
     * When the data is still loading and oldDocRegion is given, the old region is kept. Otherwise
     * a new region is created and allocated over the data range. Only a region created here is
     * unallocated if loading is cancelled.
     */
    private fun DocAccessScope<T>.requestRegion(address: Address, oldDocRegion: DocRegion<T>? = null): DocRegion<T> {
        val dataRegion = data.getOrFetchRangeForAddress(coroutineScope, address)
        val docRegion = (dataRegion as? DataRegion.Loading)?.let { oldDocRegion } ?: createAndAllocateDocRegion(dataRegion)
        // oldDocRegion was allocated into the document already.
        // We are in edit lambda, so, no other thread can read the document.
        // So, we can correctly trust ranges here
        AddressUtil.requireInRange(address, docRegion.range)
        // invokeLater defers completion handling until after the current edit has finished.
        if (dataRegion is DataRegion.Loading) {
            ApplicationManager.getApplication().invokeLater {
                handleDataLoadCompletion(dataRegion, docRegion, unallocateOnCancellation = oldDocRegion == null)
            }
        }
        return docRegion
    }

    /**
     * The closure runs on the document's scope, so disposal cancels it.
     */
    private fun handleDataLoadCompletion(loading: DataRegion.Loading<T>, docRegion: DocRegion<T>, unallocateOnCancellation: Boolean) {
        coroutineScope.launch(block = CidrMemoryDocHandleDataLoadCompletionClosure(loading, this, docRegion, unallocateOnCancellation))
    }

    /**
     * Removes everything the data range overlaps, then builds the new region over the text those
     * pieces occupied. The text range must be computed before the old regions' text is deleted,
     * because it uses their offsets. Listeners are notified last, so they see the final address
     * space and text.
     */
    internal fun DocAccessScope<T>.createAndAllocateDocRegion(dataRegion: DataRegion<T>): DocRegion<T> {
        val unallocatedSpace = addressSpace.unallocate(dataRegion.range)
        val textRange = textRangeOf(unallocatedSpace)
        val newDocRegion = createDocRegion(textRange, dataRegion, unallocatedSpace)
        addressSpace.allocate(newDocRegion)
        unallocatedSpace.filterRegions().forEach { it.deleteFromDocument() }
        fireDocRegionAllocated(unallocatedSpace, newDocRegion)
        return newDocRegion
    }

    private fun DocAccessScope<T>.createDocRegion(textRange: TextRange,
                                                  dataRegion: DataRegion<T>,
                                                  unallocatedSpace: MutableAddressSpace<DocRegion<T>>
    ): DocRegion<T> {
        return when (dataRegion) {
            is DataRegion.Loading -> LoadingDocRegion(document, textRange, dataRegion)
            is DataRegion.Completed.LoadError -> ErrorDocRegion(document, textRange, dataRegion)
            is DataRegion.Completed.Loaded -> docRegionFactory.createDocRegion(project, document, textRange, dataRegion, unallocatedSpace)
        }
    }

    /**
     * The region is unallocated before its text is deleted.
     */
    internal fun DocAccessScope<T>.unallocateAndDeleteDocRegion(docRegion: DocRegion<T>) {
        addressSpace.unallocate(docRegion)
        docRegion.deleteFromDocument()
    }

    private fun fireDocRegionAllocated(unallocatedSpace: AddressSpace<DocRegion<T>>, newDocRegion: DocRegion<T>) {
        eventDispatcher.multicaster.onDocRegionAllocated(unallocatedSpace, newDocRegion)
    }

    /**
     * If any displaced region is not a LoadingDocRegion, the new text spans from the first
     * displaced region to the last. Otherwise the text range is the gap between the neighbours,
     * for example (120,120) when the lower neighbour ends and the upper one starts at 120.
     */
    private fun DocAccessScope<T>.textRangeOf(space: AddressSpace<DocRegion<T>>) =
        space.filterRegions().let { docRegions ->
            when {
                docRegions.any { it !is LoadingDocRegion } -> docRegions.textRangeSpan()
                else -> addressSpace.getNeighbors(space.range).textRangeBetween()
            }
        }

    /**
     * Needs a non-empty list in address order; textRangeOf calls this only after any() found a
     * region.
     */
    private fun List<DocRegion<T>>.textRangeSpan() =
        TextRange(
            first().textRange.startOffset,
            last().textRange.endOffset
        )

    /**
     * The pair is (lower, higher) neighbour. With one neighbour, both ends collapse to its edge;
     * for example, a missing lower neighbour and a higher one starting at 40 give (40,40). With no
     * neighbours the result is (0,0).
     */
    private fun Pair<DocRegion<T>?, DocRegion<T>?>.textRangeBetween() =
        TextRange(
            first?.textRange?.endOffset ?: second?.textRange?.startOffset ?: 0,
            second?.textRange?.startOffset ?: first?.textRange?.endOffset ?: 0
        )

    /**
     * True only when the region covering address is a BaseDocRegion; false when no region covers
     * it.
     */
    internal fun isAddressLoaded(address: Address) = docAccess.read {
        addressSpace.getRegion(address) is BaseDocRegion<*>
    }

    /**
     * Creating the position loads nothing. Loading starts on navigation or on requestLoading.
     */
    fun getAddressPosition(address: Address): XSourcePositionEx = AddressPosition(address)

    /**
     * Returns the range of the region covering address, or null.
     */
    suspend fun loadAddress(address: Address): AddressRange? =
        loadAddress(address) { it.range }

    suspend fun <R> loadAddress(address: Address, computeInReadAction: (BaseDocRegion<T>) -> R): R? =
        loadAddressInternal(address, computeInReadAction)?.result

    /**
     * A LoadingDocRegion is awaited until it is unallocated, and then the address is read again.
     * The result is null if no region covers the address after that. The inner result is null
     * whenever the final region is not a BaseDocRegion.
     */
    private suspend fun <R> loadAddressInternal(address: Address, computeInReadAction: (BaseDocRegion<T>) -> R): RegionInfo<T, R?>? {
        val computeIfLoaded: (DocRegion<T>) -> R? = { region ->
            if (region is BaseDocRegion) computeInReadAction(region) else null
        }
        var regionInfo = readOrRequestRegionInfo(address, computeIfLoaded)
        while (true) {
            // In case of LoadingDocRegion we need to wait and return requested address
            val region = regionInfo.region
            if (region !is LoadingDocRegion) return regionInfo
            region.awaitUnallocation()
            regionInfo = tryReadRegionInfo(address, computeIfLoaded) ?: return null
        }
    }

    /**
     * Loads the regions covering [range]. The returned range spans the loaded regions
     * and may extend beyond the requested one.
     */
    suspend fun loadRange(range: AddressRange): AddressRange? {
        // Walks region by region from range.start, each step loading the address right after the
        // previous region. The bounds widen only through regions that contain the range's ends.
        // Example: for 0x10..0x2F, a region 0x00..0x1F moves the start to 0x00. Then 0x20..0x3F
        // moves the end to 0x3F, the next address 0x40 passes 0x2F, and the result is 0x00..0x3F.
        AddressUtil.requireNotEmpty(range)
        var loadedStart = range.start
        var loadedEndInclusive = range.endInclusive
        var nextAddress = range.start
        var prevAddress: Address? = null
        while (true) {
            prevAddress = nextAddress
            // One failed load makes the whole call return null.
            val loadedRange = loadAddress(nextAddress) ?: return null
            if (loadedRange.contains(range.start)) {
                loadedStart = minOf(loadedStart, loadedRange.start)
            }
            if (loadedRange.contains(range.endInclusive)) {
                loadedEndInclusive = maxOf(loadedEndInclusive, loadedRange.endInclusive)
            }

            nextAddress = loadedRange.endInclusive + 1.coercing
            // The equality check stops the walk when the next address fails to advance past the
            // one just loaded.
            if (nextAddress > range.endInclusive || nextAddress == prevAddress) {
                break
            }
        }
        return AddressUtil.addressRangeInclusive(loadedStart, loadedEndInclusive)
    }

    /**
     * Identity comparison: only positions in this document's own file are mapped.
     */
    fun getAddress(sourcePosition: XSourcePosition): Address? =
        if (sourcePosition.file === virtualFile) getAddressForLine(sourcePosition.line) else null

    override fun getAddressForLine(line: Int): Address? =
        docAccess.read {
            findRegionForLine(line)
                ?.getAddressForLineNumberInDocument(line)
        }

    fun findRegionForLine(line: Int): DocRegion<T>? = docAccess.read {
        // The cached range is looked up again by its start address, since the region may have been
        // replaced since it was cached.
        val lastUsedRegion = lastUsedRangeForLine.get()?.let { addressSpace.getRegion(it.start) }
        if (lastUsedRegion != null && lastUsedRegion.lineRangeInDocument.contains(line)) {
            lastUsedRegion
                .let { addressSpace.getNeighbors(it.range).second }
                ?.takeIf { it.lineRangeInDocument.first <= line }
                ?: lastUsedRegion
        }
        else {
            addressSpace.filterRegions().let { docRegions ->
                val i = docRegions.binarySearch { docRegion ->
                    docRegion.lineRangeInDocument.let {
                        when {
                            it.last < line -> -1
                            line < it.first -> 1
                            else -> 0
                        }
                    }
                }
                if (i >= 0) {
                    // Same boundary rule as the cached path: the next region wins if it starts on
                    // this line.
                    docRegions.getOrNull(i + 1)?.takeIf { it.lineRangeInDocument.first <= line } ?: docRegions[i]
                } else {
                    null
                }
            }
        }.also {
            // A miss stores null, which clears the cache.
            lastUsedRangeForLine.set(it?.range)
        }
    }

    /**
     * Repeats until no LoadingDocRegion remains, blocking on one loading region at a time with the
     * given timeout.
     */
    @TestOnly
    fun waitForLoad(timeoutMs: Long) {
        while (true) {
            val loadingRegion = docAccess.read {
                addressSpace.intervals.filterIsInstance<LoadingDocRegion<*>>().firstOrNull()
            } ?: break
            runBlockingMaybeCancellable(CidrMemoryDocWaitForLoadClosure(timeoutMs, loadingRegion))
        }
    }

    fun loadLowerAddresses(line: Int, count: Int) {
        val lineRegion = findRegionForLine(line) ?: return
        val edgeRegion = findPrevEdgeRegion(lineRegion) ?: return
        if (edgeRegion.range.start == Address.MIN_VALUE) {
            return
        }
        val edgeLine = docAccess.read { document.getLineNumber(edgeRegion.textRange.startOffset) }
        if (line - edgeLine > count) {
            return
        }
        docAccess.edit { requestRegion(edgeRegion.range.start - 1, null) }
    }

    /**
     * Mirror of loadLowerAddresses: requests the address just above the block's last address when
     * line is within count lines of its end.
     */
    fun loadHigherAddresses(line: Int, count: Int) {
        val lineRegion = findRegionForLine(line) ?: return
        val edgeRegion = findNextEdgeRegion(lineRegion) ?: return
        if (edgeRegion.range.endInclusive == Address.MAX_VALUE) {
            return
        }
        val edgeLine = docAccess.read { document.getLineNumber(edgeRegion.textRange.endOffset) }
        if (edgeLine - line > count) {
            return
        }
        docAccess.edit { requestRegion(edgeRegion.range.endInclusive + 1, null) }
    }

    private fun findNextEdgeRegion(region: DocRegion<*>): DocRegion<*>? {
        return findEdgeRegion(region) { r ->
            r.range.endInclusive.takeIf { it < Address.MAX_VALUE }?.plus(1)
        }
    }

    private fun findPrevEdgeRegion(region: DocRegion<*>): DocRegion<*>? {
        return findEdgeRegion(region) { r ->
            r.range.start.takeIf { it > Address.MIN_VALUE }?.minus(1)
        }
    }

    /**
     * Follows neighbours through adjacent addresses until there is no region, or the address bound
     * is reached, and returns the last one. It returns null if the start region or any region on
     * the way is an error or is loading, so no new request is made next to a pending or failed
     * one.
     */
    private fun findEdgeRegion(startRegion: DocRegion<*>, nextRegionAddressFn: (DocRegion<*>) -> Address?): DocRegion<*>? {
        return docAccess.read {
            var region = startRegion
            if (region is ErrorDocRegion || region.dataRegion is DataRegion.Loading) {
                return@read null
            }
            while (true) {
                val nextRegionAddress = nextRegionAddressFn(region) ?: break
                val nextDocRegion = addressSpace[nextRegionAddress] as? DocRegion<*>
                if (nextDocRegion is ErrorDocRegion || nextDocRegion?.dataRegion is DataRegion.Loading) {
                    return@read null
                }
                // expect a document region for a valid address
                region = nextDocRegion ?: break
            }
            region
        }
    }

    /**
     * The store runs in a coroutine on the document's scope, so the callback runs on the EDT. A
     * DataLoadException is passed to the callback, and any other exception stays with the scope.
     * The document is not refreshed here.
     */
    fun storeData(address: Address, dataToStore: ByteArray, completionCallback: (Throwable?) -> Unit = {}) {
        coroutineScope.launch {
            val err = try {
                dataProvider.storeData(address, dataToStore)
                null
            }
            catch (e: DataLoadException) {
                e
            }
            completionCallback(err)
        }
    }

    /**
     * Works both as a file descriptor for navigation and as a source position. Line and offset are
     * computed from the current layout on every call.
     */
    inner class AddressPosition(val address: Address) : OpenFileDescriptor(project, virtualFile), XSourcePositionEx {

        /**
         * Completed by requestLoading; nothing else in this class completes it.
         */
        val loadRequested: CompletableJob = Job()

        val positionUpdateFlow: Flow<Boolean> = flow(CidrMemoryDocAddressPositionPositionUpdateFlowClosure(this@CidrMemoryDoc, this))

        override fun getLine(): Int {
            // Returns 0 when no region covers the address yet, so an unloaded position points to
            // the document start.
            return tryReadRegionInfo(address) { it.getLineNumberInDocument(address) }?.result?.toInt() ?: 0
        }

        override fun getColumn(): Int {
            return 0
        }

        override fun getOffset(): Int {
            return tryReadRegionInfo(address) { it.getOffsetInDocument(address) }?.result?.toInt() ?: 0
        }

        /**
         * The region is allocated first, so navigation under the read action finds real offsets.
         */
        override fun navigateIn(e: Editor) {
            requestLoading()
            runReadActionBlocking {
                super.navigateIn(e)
            }
        }

        /**
         * The empty lambda means the call is made only to have a region allocated for address.
         */
        fun requestLoading() {
            readOrRequestRegionInfo(address) {}
            loadRequested.complete()
        }

        /**
         * Returning itself makes navigation go through the overrides above.
         */
        override fun createNavigatable(project: Project): Navigatable = this
    }

    /**
     * Called only for loaded data. reallocatedSpace holds the regions the new one replaces.
     */
    interface DocRegionFactory<T> {
        fun createDocRegion(project: Project,
                            document: DocumentEx,
                            textRange: TextRange,
                            dataRegion: DataRegion.Completed.Loaded<T>,
                            reallocatedSpace: AddressSpace<DocRegion<T>>
        ): DocRegion<T>
    }

    /**
     * The default body is empty, so a listener may leave it unimplemented.
     */
    interface DocRegionListener<T> : EventListener {
        fun onDocRegionAllocated(unallocatedSpace: AddressSpace<DocRegion<T>>, newDocRegion: DocRegion<T>) {}
    }

    /**
     * Pairs a region with a result computed under the same access, so the two are consistent.
     */
    private data class RegionInfo<T, R>(val region: DocRegion<T>, val result: R)
}
