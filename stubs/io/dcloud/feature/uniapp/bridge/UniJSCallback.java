// 替身：uni-app 宿主（未发布）交给模块的 JS 回调。
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Only invoke is here; uni-app's callback also offers invokeAndKeepAlive.
     */
    void invoke(Object data);
}
