// Stand-in for the uni-app host's module base class; the host sets mUniSDKInstance before any call.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
