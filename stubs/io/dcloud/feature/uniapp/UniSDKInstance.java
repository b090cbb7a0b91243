/*
 * Stand-in for the uni-app host's page instance: its context, the host's path rewrite, and a record
 * of the events that components fire to script.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UniSDKInstance {
    /** One event fired by a component: its type and parameters. */
    public static class FiredEvent {
        public final String type;
        public final Map<String, Object> params;

        FiredEvent(String type, Map<String, Object> params) {
            this.type = type;
            this.params = params;
        }
    }

    private final Context context;
    public final List<FiredEvent> firedEvents = new ArrayList<>();

    public UniSDKInstance(Context context) { this.context = context; }

    public Context getContext() { return context; }

    /** Resolves a bundle-relative path against the app's www folder; other types are not rewritten. */
    public Uri rewriteUri(Uri uri, String type) {
        if (!"file".equals(type) || uri.getScheme() != null) return uri;
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
        return Uri.fromFile(new File(new File(context.getFilesDir(), "www"), path));
    }

    public void fireEvent(String type, Map<String, Object> params) { firedEvents.add(new FiredEvent(type, params)); }
}
