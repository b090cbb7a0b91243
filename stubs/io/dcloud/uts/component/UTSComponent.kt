/*
 * Stand-in for the UTS runtime's native component base. createView runs created and $init, builds
 * the view through NVLoad and keeps it as $el; destroy runs the unload hooks. Prop setters hand
 * changes to the watchers through $componentWatchDispatch.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniVContainer

abstract class UTSComponent<V : View>(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    componentData: AbsComponentData<*>
) : UniVContainer<V>(instance, parent, componentData) {
    private val watchers = HashMap<String, (Any?, Any?) -> Unit>()
    private val watched = HashMap<String, Any?>()

    var `$el`: V? = null
    val `$androidContext`: Context? get() = instance.context

    open fun created() {}
    abstract fun NVLoad(): V
    open fun NVBeforeUnload() {}
    open fun NVLoaded() {}
    open fun NVLayouted() {}
    open fun NVUnloaded() {}
    open fun unmounted() {}
    open fun `$init`() {}

    @Suppress("UNCHECKED_CAST")
    fun <T> `$watch`(name: String, callback: (T, T) -> Unit) {
        watchers[name] = callback as (Any?, Any?) -> Unit
    }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = if (watched.containsKey(name)) watched[name] else value
        watched[name] = value
        watchers[name]?.invoke(value, old)
    }

    override fun createView() {
        created()
        `$init`()
        super.createView()
        NVLoaded()
        NVLayouted()
    }

    override fun initComponentHostView(context: Context): V = NVLoad().also { `$el` = it }

    fun destroy() {
        NVBeforeUnload()
        `$el` = null
        NVUnloaded()
        unmounted()
    }
}
