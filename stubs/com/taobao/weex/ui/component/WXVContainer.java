// Stand-in for the weex host's container component.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public class WXVContainer extends WXComponent {
    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData data) {
        super(instance, parent, data);
    }

    @Override
    protected View initComponentHostView(Context context) { return new FrameLayout(context); }
}
