package com.vector.update_app;

import java.util.Map;

/**
 * 检查更新用的网络接口，回调在主线程
 */
public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }
}
