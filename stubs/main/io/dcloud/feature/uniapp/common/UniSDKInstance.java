// Stand-in for the uni-app host's page instance that a module reaches through mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's context (an Activity). */
    public Context getContext() {
        return context;
    }
}
