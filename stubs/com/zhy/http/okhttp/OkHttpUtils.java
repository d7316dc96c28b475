// 替身：okhttputils 网络库（未发布）。模块只调用它的初始化链，请求都走 OkGo。
package com.zhy.http.okhttp;

import android.content.Context;

/**
 * Methods ignore their arguments and return the shared instance.
 */
public class OkHttpUtils {
    private static final OkHttpUtils instance = new OkHttpUtils();

    public static OkHttpUtils getInstance() {
        return instance;
    }

    public OkHttpUtils init(Context context) {
        return this;
    }

    public OkHttpUtils debug(boolean debug, String tag) {
        return this;
    }

    public OkHttpUtils timeout(int timeout) {
        return this;
    }
}
