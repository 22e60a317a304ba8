/*
 * Wraps a caught exception as a JSON result with suc and ok set to false and an error text from
 * errorMessage.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import io.dcloud.uts.UTSJSONObject

class BuiltinZipFastErrorResult internal constructor(e: Exception) : UTSJSONObject() {
	var suc: Boolean = false
	var ok: Boolean = false
	var error: String = errorMessage(e, "asset_zip_extract_failed")
}
