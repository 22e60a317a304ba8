/*
 * Holds two counts as immutable values: items added and full matches.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal data class AppendStats(
    val added: Int,
    val fullMatches: Int
)
