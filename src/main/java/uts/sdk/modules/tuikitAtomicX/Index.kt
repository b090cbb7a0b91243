/*
 * Module-level members of tuikitAtomicX: the log tags, the liveID that LiveCoreViewComponent
 * renders from at load time, and the SVGA callback that forwards the player's start and finish to
 * the component's page as events.
 */
package uts.sdk.modules.tuikitAtomicX

import uts.sdk.modules.atomicx.kotlin.SVGACallback

const val CALL_TAG = "CallCoreView"
const val STREAM_TAG = "LiveCoreView"
const val SVGA_TAG = "SvgaPlayer"

var liveID: Any = ""

class InnerSVGACallback(private val component: SvgaPlayerComponent) : SVGACallback {
    override fun onStart() {
        component.fireEvent("onStart")
    }

    override fun onFinished() {
        component.fireEvent("onFinished")
    }
}
