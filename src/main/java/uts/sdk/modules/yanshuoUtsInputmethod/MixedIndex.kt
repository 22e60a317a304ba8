/*
 * Holds a parsed index as parallel lists. Each key's index selects a start and count in the entry
 * lists, and each entry's char start and length select a range in charIds.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal class MixedIndex {
  val keyToIndex = mutableMapOf<String, Int>()
  val segmentKeyToIndexKeys = mutableMapOf<String, MutableList<String>>()
  val keyEntryStart = mutableListOf<Int>()
  val keyEntryCount = mutableListOf<Int>()
  val entryCharStart = mutableListOf<Int>()
  val entryCharLength = mutableListOf<Int>()
  val entryFrequency = mutableListOf<Long>()
  val entryPosId = mutableListOf<Int>()
  val entryTag = mutableListOf<Int>()
  val charIds = mutableListOf<Int>()
}
