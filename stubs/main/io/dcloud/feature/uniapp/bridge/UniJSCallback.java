// Stand-in for the uni-app host's JS callback: the host hands one to each module call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the JS side then drops the callback. */
    void invoke(Object data);

    /** Answers and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
