/*
 * Holds one or two tail character ids and their score.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class AssocPrefixTail(val tailCharIds: IntArray, val score: Long)
