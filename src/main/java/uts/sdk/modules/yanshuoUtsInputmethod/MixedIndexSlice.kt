/*
 * Gives three index forms a common fileBytes. The two mapped forms report their index's size,
 * while Parsed keeps 0 because only its own private setter could change it.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal sealed class MixedIndexSlice {
  data class Mapped(val index: MappedMixedIndex) : MixedIndexSlice() {
    override val fileBytes: Int = index.fileBytes
  }

  data class MappedTrie(val index: MappedMixedTrieIndex) : MixedIndexSlice() {
    override val fileBytes: Int = index.fileBytes
  }

  data class Parsed(val index: MixedIndex) : MixedIndexSlice() {
    override var fileBytes: Int = 0
      private set
  }

  abstract val fileBytes: Int
}
