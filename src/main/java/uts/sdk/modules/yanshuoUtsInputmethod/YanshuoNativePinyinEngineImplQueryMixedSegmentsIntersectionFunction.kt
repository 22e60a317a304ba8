package uts.sdk.modules.yanshuoUtsInputmethod

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument Boolean callback bound to an engine, reporting whether the active candidate query
 * is cancelled.
 */
private class YanshuoNativePinyinEngineImplQueryMixedSegmentsIntersectionFunction(receiver: Any?) : FunctionReferenceImpl(
	0,
	receiver,
	YanshuoNativePinyinEngineImpl::class.java,
	"activeCandidateQueryCancelled",
	"activeCandidateQueryCancelled()Z",
	0
), Function0<Any?> {
	/**
	 * Throws ClassCastException if the receiver is not a YanshuoNativePinyinEngineImpl.
	 */
	override fun invoke(): Boolean = (receiver as YanshuoNativePinyinEngineImpl).activeCandidateQueryCancelled()
}
