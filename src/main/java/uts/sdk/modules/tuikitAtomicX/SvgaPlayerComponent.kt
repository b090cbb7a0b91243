/*
 * Exposes an SVGAAnimationView as a uni-app component that JavaScript drives through startPlay and
 * stopPlay. NVLoad builds the view and attaches an InnerSVGACallback bound to this component. Both
 * play methods go through the safe call on $el, so they do nothing before the view exists.
 */
package uts.sdk.modules.tuikitAtomicX

import android.util.Log

import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent

import java.net.MalformedURLException
import java.security.NoSuchAlgorithmException

import uts.sdk.modules.atomicx.kotlin.SVGAAnimationView

open class SvgaPlayerComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<SVGAAnimationView>(instance, parent, componentData) {

    override fun created() {
        Log.e(SVGA_TAG, "created ")
    }

    @Throws(MalformedURLException::class, NoSuchAlgorithmException::class)
    override fun NVLoad(): SVGAAnimationView {
        val view = SVGAAnimationView(this.`$androidContext`!!)
        // The callback receives this component rather than the view.
        view.setCallback(InnerSVGACallback(this))
        Log.e(SVGA_TAG, "NVLoad ")

        return view
    }

    override fun NVLoaded() {
    }

    override fun NVLayouted() {
    }

    override fun NVUnloaded() {
        Log.e(SVGA_TAG, "NVUnloaded ")
    }

    override fun unmounted() {
        Log.e(SVGA_TAG, "unmounted ")
    }

    /**
     * Declared with uiThread = false, so the annotation does not route the call to the UI thread.
     */
    @JSMethod(uiThread = false)
    @Throws(MalformedURLException::class, NoSuchAlgorithmException::class)
    open fun startPlay(url: String) {
        Log.e(SVGA_TAG, "startAnimation, url: $url")
        this@SvgaPlayerComponent.`$el`?.startAnimation(url)
    }

    @JSMethod(uiThread = false)
    open fun stopPlay() {
        Log.e(SVGA_TAG, "stopAnimation ")
        this@SvgaPlayerComponent.`$el`?.stopAnimation()
    }
}
