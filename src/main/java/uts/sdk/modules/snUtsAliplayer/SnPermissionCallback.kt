/*
 * Holds the success and error lambdas that requestPermission invokes.
 */
package uts.sdk.modules.snUtsAliplayer

import io.dcloud.uts.UTSObject

open class SnPermissionCallback(
    var onSuccess: ()->Unit,
    var onError: (error: Any)->Unit
): UTSObject()
