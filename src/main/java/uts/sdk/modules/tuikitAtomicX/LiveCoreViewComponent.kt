/*
 * Hosts a LiveRenderView as a uni-app component that follows the liveID and viewType properties.
 * The prop setters store each value and dispatch it to the watchers registered in $init, and those
 * watchers forward changes to the view when $el exists. At load time the view is rendered from the
 * module-level liveID, not from this component's field.
 */
package uts.sdk.modules.tuikitAtomicX

import android.util.Log

import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.toString

import uts.sdk.modules.atomicx.kotlin.LiveRenderView

open class LiveCoreViewComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<LiveRenderView>(instance, parent, componentData) {
    /**
     * The field is untyped because the watcher stores and forwards whatever value the prop
     * delivers.
     */
    open var liveID: Any = ""

    open var viewType: String = "PLAY_VIEW"

    override fun created() {
        Log.e(STREAM_TAG, "created ")
    }

    override fun NVLoad(): LiveRenderView {
        val view = LiveRenderView(this.`$androidContext`!!)
        // 初次渲染使用模块级的 liveID，而不是组件属性
        view.updateRenderView(uts.sdk.modules.tuikitAtomicX.liveID)
        view.updateViewType(this.viewType)
        Log.e(STREAM_TAG, "NVLoad ")

        return view
    }

    override fun NVBeforeUnload() {
    }

    override fun NVLoaded() {
        Log.e(STREAM_TAG, "NVLoaded ")
    }

    override fun NVLayouted() {
    }

    override fun NVUnloaded() {
        Log.e(STREAM_TAG, "NVUnloaded ")
    }

    override fun unmounted() {
        Log.e(STREAM_TAG, "unmounted ")
    }

    override fun `$init`() {
        this@LiveCoreViewComponent.`$watch`("liveID", { newValue: Any, _: Any ->
            Log.e(STREAM_TAG, "liveID newValue, ${newValue.toString(10)}")
            // The watcher writes the field again, so it stays current even when the change did not
            // come through componentSetLiveID.
            this@LiveCoreViewComponent.liveID = newValue
            this@LiveCoreViewComponent.`$el`?.updateRenderView(newValue)
        })

        // NVLoad applies the viewType set so far; this watcher forwards later changes.
        this@LiveCoreViewComponent.`$watch`("viewType", { newValue: String, _: String ->
            this@LiveCoreViewComponent.`$el`?.updateViewType(newValue)
        })
    }

    @WXComponentProp(name = "liveID")
    open fun componentSetLiveID(value: Any) {
        this@LiveCoreViewComponent.liveID = value
        this@LiveCoreViewComponent.`$componentWatchDispatch`("liveID", value)
    }

    @WXComponentProp(name = "viewType")
    open fun componentSetViewType(value: String) {
        this@LiveCoreViewComponent.viewType = value
        this@LiveCoreViewComponent.`$componentWatchDispatch`("viewType", value)
    }
}
