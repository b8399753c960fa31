/*
 * Holds one immutable snapshot of all workspace states. At construction it flattens their resolve
 * configurations into a single id-keyed map and list, and it fails on a duplicate id. A volatile
 * record carries the cache-validity flag and the timestamp together. A separate source-file cache
 * maps file ids and URLs to the configurations that list those sources. buildOrUpdateFilesCache
 * replaces that cache wholesale and then asks each configuration to refresh its own files cache.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.common.collect.ImmutableMap
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.CollectionFactory
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import java.util.Collections

internal class StateHolder private constructor(
  timestamp: Long,
  val workspaceStates: Map<String, WorkspaceStateHolder>,
) {
  /**
   * Bundling both values means a single volatile write swaps validity and timestamp together, so
   * readers never see a mismatched pair.
   */
  private data class StateCacheValidationInfo(val isValid: Boolean, val timestamp: Long)

  val configurationIds: Map<String, OCResolveConfigurationImpl>
  val configurations: List<OCResolveConfigurationImpl>

  init {
    configurationIds = Collections.unmodifiableMap(
      LinkedHashMap<String, OCResolveConfigurationImpl>(workspaceStates.values.fold(0) { acc, state -> acc + state.configurations.size }).apply {
        for (state in workspaceStates.values)
          for (configuration in state.configurations)
            checkAndAdd(this, configuration)
      })
    /**
     * The list keeps the same order as configurationIds because it is copied from its values.
     */
    configurations = Collections.unmodifiableList(configurationIds.values.toList())
  }

  @Volatile
  private var stateCacheValidationInfo = StateCacheValidationInfo(true, timestamp)

  val timestamp: Long
    get() = stateCacheValidationInfo.timestamp

  val isStateCacheValid get() = stateCacheValidationInfo.isValid

  fun dump(out: Appendable) {
    workspaceStates.values.forEach { it.dump(out) }
  }

  /**
   * The timestamp is kept; copy builds a new record, which is published through the volatile
   * field.
   */
  fun markStateCacheValid(isValid: Boolean) {
    stateCacheValidationInfo = stateCacheValidationInfo.copy(isValid = isValid)
  }

  /**
   * Reverse index from each source pointer in a configuration's sourcesData to every configuration
   * listing it.
   */
  class SourceFilesCache (configurations: List<OCResolveConfigurationImpl>) {
    val idsToConfigurations = Int2ObjectOpenHashMap<MutableList<OCResolveConfigurationImpl>>()
    val urlsToConfigurations = CollectionFactory.createFilePathMap<MutableList<OCResolveConfigurationImpl>>()

    init {
      val listsToTrim = arrayListOf<ArrayList<OCResolveConfigurationImpl>>()

      for (config in configurations) {
        for (eachSourcePointer in config.data.sourcesData.keys) {
          val url = eachSourcePointer.url
          // The first time a URL appears, a list is created and queued for trimming. If the
          // pointer resolves to a file, the same list object is also stored under the file id, so
          // later additions show in both maps.
          val fileConfigs = urlsToConfigurations.getOrPut(url) {
            arrayListOf<OCResolveConfigurationImpl>().also { configs ->
              listsToTrim += configs
              eachSourcePointer.file?.let { file ->
                idsToConfigurations[(file as VirtualFileWithId).id] = configs
              }
            }
          }
          fileConfigs += config
        }
      }

      for (listToTrim in listsToTrim) {
        listToTrim.trimToSize()
      }
      idsToConfigurations.trim()
      CollectionFactory.trimMap(urlsToConfigurations)

      // give every map entry its own copy of the configuration list
      val keys = idsToConfigurations.keys.iterator()
      // The copies break the list sharing set up during building, so mutating one map's entry
      // leaves the other map's entry unaffected.
      while (keys.hasNext()) {
        val key = keys.nextInt()
        idsToConfigurations[key] = idsToConfigurations.get(key).toMutableList()
      }
      for (each in urlsToConfigurations.entries) {
        each.setValue(each.value.toMutableList())
      }
    }
  }

  @Volatile var cache: SourceFilesCache = SourceFilesCache(emptyList())

  /**
   * Null means a full rebuild, and an empty array means nothing changed, so it returns false.
   * Otherwise the source cache is always rebuilt from scratch. map runs updateFilesCache on every
   * configuration before any checks the results, so none is skipped. The result is true if any
   * configuration reported a change.
   */
  fun buildOrUpdateFilesCache(updatedPointersOrNullToRebuild: Array<out VirtualFilePointer>? = null): Boolean {
    if (updatedPointersOrNullToRebuild != null && updatedPointersOrNullToRebuild.isEmpty()) return false

    if (LOG.isDebugEnabled()) {
      if (updatedPointersOrNullToRebuild == null)
        LOG.debug("Rebuilding files cache")

      if (!updatedPointersOrNullToRebuild.isNullOrEmpty()) {
        var affectedString = updatedPointersOrNullToRebuild.take(5).joinToString("\n") { it.toString() }
        // For example, 8 pointers print the first 5, then "3 more...".
        if (updatedPointersOrNullToRebuild.size > 5) affectedString += (updatedPointersOrNullToRebuild.size - 5).toString() + " more..."
        LOG.debug("Updating cache for VFS pointers:\n  ${affectedString}")
      }
    }
    cache = SourceFilesCache(configurations)

    return configurations.map { it.updateFilesCache(updatedPointersOrNullToRebuild, null) }
      .any { it }
  }

  companion object {
    /**
     * Has no workspace states, hence no configurations, and a timestamp of 0.
     */
    val EMPTY: StateHolder = StateHolder(0L, ImmutableMap.of<String, WorkspaceStateHolder>())
    /**
     * Copying into a LinkedHashMap fixes the iteration order, which decides the order of the
     * configurations.
     */
    internal fun newStateWith(timestamp: Long, unmodifiableWorkspaceStates: Map<String, WorkspaceStateHolder>) = StateHolder(
      timestamp,
      Collections.unmodifiableMap(LinkedHashMap(unmodifiableWorkspaceStates))
    )

    /**
     * putIfAbsent keeps the first configuration with a given uniqueId; a second one throws instead
     * of replacing it.
     */
    private fun checkAndAdd(builder: MutableMap<String, OCResolveConfigurationImpl>, configuration: OCResolveConfigurationImpl) {
      builder.putIfAbsent(configuration.uniqueId, configuration)?.let {
        throw IllegalStateException("Conflicting resolve configurations with same id from different model sources. First seen <${it.displayName}>, discarded <${configuration.displayName}>.")
      }
    }
  }
}
