// Stand-in for the uni-app SDK, which no registry serves: only what StreamModule uses.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
