// Stand-in for the uni-app host's component description: its attributes.
package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

public class AbsComponentData<T> {
    private final Map<String, Object> attrs;

    public AbsComponentData(Map<String, Object> attrs) { this.attrs = attrs == null ? new HashMap<>() : attrs; }

    public Map<String, Object> getAttrs() { return attrs; }
}
