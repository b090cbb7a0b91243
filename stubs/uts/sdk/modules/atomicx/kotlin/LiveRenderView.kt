// Stand-in for the live engine's render view (the engine can't be had): keeps what it is given.
package uts.sdk.modules.atomicx.kotlin

import android.content.Context
import android.widget.FrameLayout

class LiveRenderView(context: Context) : FrameLayout(context) {
    var liveID: Any? = null
    var viewType: String? = null

    fun updateRenderView(liveID: Any) { this.liveID = liveID }
    fun updateViewType(viewType: String) { this.viewType = viewType }
}
