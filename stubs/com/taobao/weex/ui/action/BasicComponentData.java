// Stand-in for the weex host's component description: its ref and attributes.
package com.taobao.weex.ui.action;

import java.util.HashMap;
import java.util.Map;

public class BasicComponentData {
    private final String ref;
    private final Map<String, Object> attrs;

    public BasicComponentData(String ref, Map<String, Object> attrs) {
        this.ref = ref;
        this.attrs = attrs == null ? new HashMap<>() : attrs;
    }

    public String getRef() { return ref; }

    public Map<String, Object> getAttrs() { return attrs; }
}
