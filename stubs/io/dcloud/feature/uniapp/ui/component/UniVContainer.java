// Stand-in for the uni-app host's view container base class.
package io.dcloud.feature.uniapp.ui.component;

import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniVContainer<T extends View> extends AbsVContainer<T> {
    public UniVContainer(UniSDKInstance instance, AbsVContainer<?> parent, AbsComponentData<?> componentData) {
        super(instance, parent, componentData);
    }
}
