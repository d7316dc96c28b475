/*
 * Holds one new-version record for UpdateAppManager. checkNewApp accepts a record only when update
 * is Yes. showDialogFragment and download then read the title, size, log, download URL, version
 * and forced flag from it. Setters return this, so a bean can be built in one chained expression.
 */
package com.vector.update_app;

/**
 * 新版本信息
 */
public class UpdateAppBean {
    //是否更新 Yes,No
    private String update;
    /**
     * Also names the downloaded file, which is saved as <newVersion>.apk in the cache directory.
     */
    private String newVersion;
    /**
     * Source URL handed to HttpManager.download when the upgrade button is tapped.
     */
    private String apkFileUrl;
    /**
     * Title text, shown as the first text in the dialog.
     */
    private String updateDefDialogTitle;
    /**
     * Shown below the title only when it is not null or empty.
     */
    private String updateLog;
    /**
     * Shown with a 新版本大小： prefix, and only when it is not empty.
     */
    private String targetSize;
    //是否强制更新
    private boolean constraint;

    public String getUpdate() {
        return update;
    }

    public UpdateAppBean setUpdate(String update) {
        this.update = update;
        return this;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public UpdateAppBean setNewVersion(String newVersion) {
        this.newVersion = newVersion;
        return this;
    }

    public String getApkFileUrl() {
        return apkFileUrl;
    }

    public UpdateAppBean setApkFileUrl(String apkFileUrl) {
        this.apkFileUrl = apkFileUrl;
        return this;
    }

    public String getUpdateDefDialogTitle() {
        return updateDefDialogTitle;
    }

    public UpdateAppBean setUpdateDefDialogTitle(String updateDefDialogTitle) {
        this.updateDefDialogTitle = updateDefDialogTitle;
        return this;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public UpdateAppBean setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
        return this;
    }

    public String getTargetSize() {
        return targetSize;
    }

    public UpdateAppBean setTargetSize(String targetSize) {
        this.targetSize = targetSize;
        return this;
    }

    public boolean isConstraint() {
        return constraint;
    }

    /**
     * true removes the close button and makes the dialog non-cancelable.
     */
    public UpdateAppBean setConstraint(boolean constraint) {
        this.constraint = constraint;
        return this;
    }
}
