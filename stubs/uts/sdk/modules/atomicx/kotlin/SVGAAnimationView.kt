// Stand-in for the SVGA renderer's view (the renderer can't be had): reports start and finish through its callback.
package uts.sdk.modules.atomicx.kotlin

import android.content.Context
import android.widget.FrameLayout

interface SVGACallback {
    fun onStart()
    fun onFinished()
}

class SVGAAnimationView(context: Context) : FrameLayout(context) {
    var callback: SVGACallback? = null
        private set
    var playingUrl: String? = null

    fun setCallback(callback: SVGACallback) { this.callback = callback }

    fun startAnimation(url: String) {
        playingUrl = url
        callback?.onStart()
    }

    fun stopAnimation() {
        if (playingUrl == null) return
        playingUrl = null
        callback?.onFinished()
    }
}
