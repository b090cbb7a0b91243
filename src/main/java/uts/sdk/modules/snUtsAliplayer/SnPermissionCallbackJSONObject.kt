/*
 * JSON-object callbacks that requestPermissionByJs forwards to; both lateinit, so set before use.
 */
package uts.sdk.modules.snUtsAliplayer

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SnPermissionCallbackJSONObject : UTSJSONObject() {
    lateinit var onError: UTSCallback
    lateinit var onSuccess: UTSCallback
}
