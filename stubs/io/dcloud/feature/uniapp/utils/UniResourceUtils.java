// 替身：uni-app 宿主（未发布）的资源工具："#rrggbb" 或 "#aarrggbb" 转为颜色值。
package io.dcloud.feature.uniapp.utils;

import android.graphics.Color;

public class UniResourceUtils {
    public static int getColor(String color) {
        return Color.parseColor(color);
    }
}
