/*
 * Stand-in for the uni-app host's container component. The host calls createView, which builds the
 * host view and hands it to onHostViewInitialized, then onFinishLayout after layout and the
 * activity hooks; fireEvent sends an event to the page's script.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.utils.UniResourceUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsVContainer<T extends View> {
    private final UniSDKInstance instance;
    private final AbsVContainer<?> parent;
    private final AbsComponentData<?> componentData;
    private T hostView;

    public AbsVContainer(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> componentData) {
        this.instance = instance;
        this.parent = parent;
        this.componentData = componentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        hostView = initComponentHostView(getContext());
        onHostViewInitialized(hostView);
    }

    protected void onHostViewInitialized(T host) { }

    public void onFinishLayout() { }

    public T getHostView() { return hostView; }

    public ViewGroup getRealView() { return (ViewGroup) hostView; }

    public void addSubView(View child, int index) {
        ViewGroup real = getRealView();
        real.addView(child, index < 0 || index > real.getChildCount() ? real.getChildCount() : index);
    }

    public UniSDKInstance getInstance() { return instance; }

    public Context getContext() { return instance.getContext(); }

    public AbsVContainer<?> getParent() { return parent; }

    public AbsComponentData<?> getComponentData() { return componentData; }

    public void setBackgroundColor(String color) { hostView.setBackgroundColor(UniResourceUtils.getColor(color)); }

    public void fireEvent(String type) { fireEvent(type, new HashMap<>()); }

    /**
     * In this stub the event is only appended to the instance's firedEvents list; the uni-app host
     * delivers it to the page's script instead.
     */
    public void fireEvent(String type, Map<String, Object> params) { instance.fireEvent(type, params); }

    public void onActivityStop() { }

    public void onActivityDestroy() { }
}
