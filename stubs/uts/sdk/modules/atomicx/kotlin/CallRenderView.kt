// Stand-in for the call engine's render view (the engine can't be had): keeps what it is given.
package uts.sdk.modules.atomicx.kotlin

import android.content.Context
import android.widget.FrameLayout

class CallRenderView(context: Context) : FrameLayout(context) {
    var layoutTemplate: String? = null
        private set
    var waitingAnimation: String? = null
        private set
    var volumeLevelIcons: Any? = null
        private set
    var networkQualityIcons: Any? = null
        private set
    var participantAvatars: Any? = null
        private set

    fun setLayoutTemplate(value: String) { layoutTemplate = value }
    fun setWaitingAnimation(value: String) { waitingAnimation = value }
    fun setVolumeLevelIcons(value: Any) { volumeLevelIcons = value }
    fun setNetworkQualityIcons(value: Any) { networkQualityIcons = value }
    fun setParticipantAvatars(value: Any) { participantAvatars = value }
}
