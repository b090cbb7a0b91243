// Stand-in for the weex host's component base: the host calls createView, then the lifecycle hooks.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent {
    private final WXSDKInstance instance;
    private final WXVContainer parent;
    private final BasicComponentData data;
    private View hostView;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        this.instance = instance;
        this.parent = parent;
        this.data = data;
    }

    protected abstract View initComponentHostView(Context context);

    public void createView() { hostView = initComponentHostView(getContext()); }

    public View getHostView() { return hostView; }

    public Context getContext() { return instance.getContext(); }

    public WXSDKInstance getInstance() { return instance; }

    public WXVContainer getParent() { return parent; }

    public BasicComponentData getBasicComponentData() { return data; }

    public void onActivityResume() { }

    public void onActivityPause() { }

    public void onActivityDestroy() { }
}
