/*
 * Builds a JSON result that starts with both flags false and the extract-failed error code set.
 */
package uts.sdk.modules.yanshuoUtsInputmethod

import io.dcloud.uts.UTSJSONObject

class BuiltinZipFastOkResult internal constructor() : UTSJSONObject() {
	var suc: Boolean = false
	var ok: Boolean = false
	var error: String = "asset_zip_extract_failed"
}
