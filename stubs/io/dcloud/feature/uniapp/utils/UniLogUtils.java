// 替身：uni-app 宿主（未发布）的日志工具，写到 Log.e。
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

/**
 * Logs a null msg as "null".
 */
public class UniLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
