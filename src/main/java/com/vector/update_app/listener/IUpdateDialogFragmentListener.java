/*
 * Told by UpdateAppManager, with the shown bean, when a non-forced update dialog is cancelled.
 */
package com.vector.update_app.listener;

import com.vector.update_app.UpdateAppBean;

/**
 * 更新对话框关闭时的回调
 */
public interface IUpdateDialogFragmentListener {
    void onUpdateNotifyDialogCancel(UpdateAppBean updateApp);
}
