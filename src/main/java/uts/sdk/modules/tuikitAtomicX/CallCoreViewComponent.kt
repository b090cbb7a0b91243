/*
 * Wraps a CallRenderView as a uni-app native component with five properties. Each property has a
 * field, a prop setter that stores the value and dispatches a watch event, and a watcher
 * registered in $init that pushes the new value into the view. NVLoad creates the view and applies
 * the stored fields once, so values stored before NVLoad runs reach the new view. Later changes go
 * through the watchers, which do nothing while $el is null. The lifecycle hooks only log under
 * CALL_TAG.
 */
package uts.sdk.modules.tuikitAtomicX

import android.util.Log

import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts._uO
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.toString

import uts.sdk.modules.atomicx.kotlin.CallRenderView

/**
 * [CallCoreViewComponent] 把 [CallRenderView] 封装为 uni-app 组件，
 * 属性变化时同步到渲染视图。
 *
 * @property layoutTemplate 通话布局模板，默认 "Grid"。
 * @property waitingAnimation 等待时的占位动画，为空时不设置。
 * @property volumeLevelIcons 音量图标。
 * @property networkQualityIcons 网络质量图标。
 * @property participantAvatars 成员头像。
 */
open class CallCoreViewComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UTSComponent<CallRenderView>(instance, parent, componentData) {
    open var layoutTemplate: String = "Grid"

    /**
     * An empty string means no animation was given; NVLoad skips it in that case.
     */
    open var waitingAnimation: String = ""

    /**
     * The icon and avatar fields are untyped and handed to the view as they are, so CallRenderView
     * decides what shapes it accepts.
     */
    open var volumeLevelIcons: Any = _uO()

    open var networkQualityIcons: Any = _uO()

    open var participantAvatars: Any = _uO()

    override fun created() {
        Log.i(CALL_TAG, "created")
    }

    override fun NVLoad(): CallRenderView {
        Log.i(CALL_TAG, "NVLoad")
        // The !! throws a NullPointerException if the component has no Android context when the
        // view is built.
        val view = CallRenderView(this.`$androidContext`!!)

        // 设置初始属性
        view.setLayoutTemplate(this.layoutTemplate)
        // Only this initial load skips an empty value; the waitingAnimation watcher forwards an
        // empty string to the view.
        if (this.waitingAnimation != "") {
            view.setWaitingAnimation(this.waitingAnimation)
        }
        view.setVolumeLevelIcons(this.volumeLevelIcons)
        view.setNetworkQualityIcons(this.networkQualityIcons)
        view.setParticipantAvatars(this.participantAvatars)

        return view
    }

    override fun NVBeforeUnload() {
        Log.i(CALL_TAG, "NVBeforeUnload")
    }

    override fun NVLoaded() {
        Log.i(CALL_TAG, "NVLoaded")
    }

    override fun NVLayouted() {
        Log.i(CALL_TAG, "NVLayouted")
    }

    override fun NVUnloaded() {
        Log.i(CALL_TAG, "NVUnloaded")
    }

    override fun unmounted() {
        Log.i(CALL_TAG, "unmounted")
    }

    /**
     * Each watcher receives the new and old values and ignores the old one. The safe call on $el
     * means a change arriving before NVLoad, or after the view is gone, updates only the field.
     */
    override fun `$init`() {
        // 监听属性变化并更新视图
        this@CallCoreViewComponent.`$watch`("layoutTemplate", { newValue: String, _: String ->
            Log.i(CALL_TAG, "layoutTemplate changed: $newValue")
            this@CallCoreViewComponent.`$el`?.setLayoutTemplate(newValue)
        })

        this@CallCoreViewComponent.`$watch`("waitingAnimation", { newValue: String, _: String ->
            Log.i(CALL_TAG, "waitingAnimation changed: $newValue")
            this@CallCoreViewComponent.`$el`?.setWaitingAnimation(newValue)
        })

        this@CallCoreViewComponent.`$watch`("volumeLevelIcons", { newValue: Any, _: Any ->
            Log.i(CALL_TAG, "volumeLevelIcons changed: ${newValue.toString(10)}")
            this@CallCoreViewComponent.`$el`?.setVolumeLevelIcons(newValue)
        })

        this@CallCoreViewComponent.`$watch`("networkQualityIcons", { newValue: Any, _: Any ->
            Log.i(CALL_TAG, "networkQualityIcons changed: ${newValue.toString(10)}")
            this@CallCoreViewComponent.`$el`?.setNetworkQualityIcons(newValue)
        })

        this@CallCoreViewComponent.`$watch`("participantAvatars", { newValue: Any, _: Any ->
            Log.i(CALL_TAG, "participantAvatars changed: ${newValue.toString(10)}")
            this@CallCoreViewComponent.`$el`?.setParticipantAvatars(newValue)
        })
    }

    /**
     * The field is written before the dispatch, so a later NVLoad sees the latest value even if no
     * view exists yet to watch.
     */
    @WXComponentProp(name = "layoutTemplate")
    open fun componentSetLayoutTemplate(value: String) {
        this@CallCoreViewComponent.layoutTemplate = value
        this@CallCoreViewComponent.`$componentWatchDispatch`("layoutTemplate", value)
    }

    @WXComponentProp(name = "waitingAnimation")
    open fun componentSetWaitingAnimation(value: String) {
        this@CallCoreViewComponent.waitingAnimation = value
        this@CallCoreViewComponent.`$componentWatchDispatch`("waitingAnimation", value)
    }

    @WXComponentProp(name = "volumeLevelIcons")
    open fun componentSetVolumeLevelIcons(value: Any) {
        this@CallCoreViewComponent.volumeLevelIcons = value
        this@CallCoreViewComponent.`$componentWatchDispatch`("volumeLevelIcons", value)
    }

    @WXComponentProp(name = "networkQualityIcons")
    open fun componentSetNetworkQualityIcons(value: Any) {
        this@CallCoreViewComponent.networkQualityIcons = value
        this@CallCoreViewComponent.`$componentWatchDispatch`("networkQualityIcons", value)
    }

    @WXComponentProp(name = "participantAvatars")
    open fun componentSetParticipantAvatars(value: Any) {
        this@CallCoreViewComponent.participantAvatars = value
        this@CallCoreViewComponent.`$componentWatchDispatch`("participantAvatars", value)
    }
}
