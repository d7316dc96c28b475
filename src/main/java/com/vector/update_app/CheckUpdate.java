/*
 * Callback that receives one flag telling whether a newer version exists.
 */
package com.vector.update_app;

public interface CheckUpdate {
    /**
     * 是否有下个版本
     *
     * @param bl 是否有下个版本
     */
    void isNewVersion(Boolean bl);
}
