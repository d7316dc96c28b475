package com.vector.update_app;

/**
 * 检查更新的回调，由 UpdateAppManager.checkNewApp 依次调用
 */
public abstract class UpdateCallback {
    /**
     * 解析服务器返回的json
     */
    protected abstract UpdateAppBean parseJson(String json);

    /**
     * 有新版本
     */
    protected abstract void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager);

    /**
     * 网络请求之前
     */
    protected abstract void onBefore();

    /**
     * 网络请求之后
     */
    protected abstract void onAfter();

    /**
     * 没有新版本，或请求失败
     */
    protected abstract void noNewApp(String error);
}
