// 替身：uni-app 宿主（未发布）的模块基类；宿主加载模块后设置 mUniSDKInstance。
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Only field: public mUniSDKInstance.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
