/*
 * Names the three kinds a primary service query can take.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

internal enum class ServiceQueryKind {
	PrimaryPureSimple,
	PrimaryMixedMultiSegment,
	PrimarySingleFullSyllable
}
