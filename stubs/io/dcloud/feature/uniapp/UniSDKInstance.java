// 替身：uni-app 宿主（未发布）的页面实例，只有模块用到的 getContext()。
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Returns the context given at construction.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
