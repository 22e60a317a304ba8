package uts.sdk.modules.yanshuoUtsInputmethod

import kotlin.comparisons.compareValues

class YanshuoNativePinyinEngineImplApplyTrigramBoostIfNeededComparator : Comparator<NativePinyinCandidate> {
/**
 * Orders candidates by freq, highest first; equal freqs compare as 0.
 */
override fun compare(a: NativePinyinCandidate, b: NativePinyinCandidate): Int {
return compareValues(b.freq, a.freq)
}
}
