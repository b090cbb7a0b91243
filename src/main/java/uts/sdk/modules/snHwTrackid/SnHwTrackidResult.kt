/*
 * Holds every lookup's outcome. The lookups set code 0 with one value field, or code -1 alone, and
 * @JsonNotNull marks code.
 */
package uts.sdk.modules.snHwTrackid

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

public open class SnHwTrackidResult (
    @JsonNotNull
    public var code: Number,
    public open var trackId: String? = null,
    public open var oppoTrackInfo: String? = null,
    public open var vivoChannel: String? = null,
    public open var xiaomiInstallReferrer: String? = null,
    public open var honorData: HonorWisePackageData? = null
) : UTSObject()
