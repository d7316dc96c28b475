/*
 * Checks a server for a newer version and offers it to the user. checkNewApp sends a GET or POST
 * through the injected HttpManager and lets the caller's UpdateCallback parse the reply. When the
 * reply says Yes, the parsed bean is kept in mUpdateApp. showDialogFragment builds a dialog from
 * that bean, and its upgrade button downloads the package into the cache directory and hands it to
 * the system installer through UpdateFileProvider. All settings come from Builder and are fixed at
 * build; only mUpdateApp changes afterwards.
 */
package com.vector.update_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.io.File;
import java.util.Map;

/**
 * 检查更新并显示更新对话框
 */
public class UpdateAppManager {
    private final Activity mActivity;
    private final HttpManager mHttpManager;
    private final String mUpdateUrl;
    private final ExceptionHandler mExceptionHandler;
    private final boolean mPost;
    private final Map<String, String> mParams;
    private final Bitmap mTopPic;
    private final int mThemeColor;
    private final IUpdateDialogFragmentListener mUpdateDialogFragmentListener;
    /**
     * Set only by a check that found a new version. showDialogFragment and download read it, so
     * they need such a check first.
     */
    private UpdateAppBean mUpdateApp;

    private UpdateAppManager(Builder builder) {
        mActivity = builder.activity;
        mHttpManager = builder.httpManager;
        mUpdateUrl = builder.updateUrl;
        mExceptionHandler = builder.exceptionHandler;
        mPost = builder.post;
        mParams = builder.params;
        mTopPic = builder.topPic;
        mThemeColor = builder.themeColor;
        mUpdateDialogFragmentListener = builder.updateDialogFragmentListener;
    }

    /**
     * 请求更新地址，有新版本时回调 hasNewApp，否则 noNewApp
     */
    public void checkNewApp(final UpdateCallback callback) {
        // Called synchronously before the request is queued, so the caller can show a busy state.
        callback.onBefore();
        HttpManager.Callback httpCallback = new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                // onAfter comes first on both paths, so any busy state is cleared before hasNewApp
                // or noNewApp runs.
                callback.onAfter();
                UpdateAppBean updateApp = callback.parseJson(result);
                // Only the exact, case-sensitive string Yes counts. A null from parseJson, No, or
                // any other value ends in noNewApp.
                if (updateApp != null && "Yes".equals(updateApp.getUpdate())) {
                    mUpdateApp = updateApp;
                    // The manager is passed along so the callback can call showDialogFragment on
                    // it.
                    callback.hasNewApp(updateApp, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.onAfter();
                // The handler is optional. noNewApp still receives the raw error text, so callers
                // hear about failures either way.
                if (mExceptionHandler != null) {
                    mExceptionHandler.onException(new Exception(error));
                }
                callback.noNewApp(error);
            }
        };
        // Builder leaves post false by default, so requests are GET unless setPost(true) was
        // called.
        if (mPost) {
            mHttpManager.asyncPost(mUpdateUrl, mParams, httpCallback);
        } else {
            mHttpManager.asyncGet(mUpdateUrl, mParams, httpCallback);
        }
    }

    /**
     * 显示更新对话框；强制更新时不能关闭
     */
    public void showDialogFragment() {
        // Builds views, so it runs on the main thread, where HttpManager delivers its callbacks.
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // The top picture is optional. When it is present, it is always the first child of the
        // layout.
        if (mTopPic != null) {
            ImageView topPic = new ImageView(mActivity);
            topPic.setAdjustViewBounds(true);
            topPic.setImageBitmap(mTopPic);
            layout.addView(topPic);
        }
        // The title is 18 sp. The size and log lines are 14 sp and are skipped when empty.
        addText(layout, mUpdateApp.getUpdateDefDialogTitle(), 18);
        if (!TextUtils.isEmpty(mUpdateApp.getTargetSize())) {
            addText(layout, "新版本大小：" + mUpdateApp.getTargetSize(), 14);
        }
        if (!TextUtils.isEmpty(mUpdateApp.getUpdateLog())) {
            addText(layout, mUpdateApp.getUpdateLog(), 14);
        }
        final Button upgrade = new Button(mActivity);
        upgrade.setText("立即升级");
        upgrade.setTextColor(Color.WHITE);
        upgrade.setBackgroundColor(mThemeColor);
        // The dialog and the button are passed in so download can update the button text and
        // dismiss the dialog when it is done.
        upgrade.setOnClickListener(v -> download(dialog, upgrade));
        layout.addView(upgrade);
        // Forced update: there is no close button and the dialog is not cancelable, so back press
        // and outside touches leave it open. The upgrade button is the only way forward.
        if (mUpdateApp.isConstraint()) {
            dialog.setCancelable(false);
        } else {
            Button close = new Button(mActivity);
            close.setText("关闭");
            // Uses cancel rather than dismiss, so the cancel listener below fires, as it does for
            // back press.
            close.setOnClickListener(v -> dialog.cancel());
            layout.addView(close);
            // The listener gets the same bean that was shown. A null listener is skipped.
            dialog.setOnCancelListener(d -> {
                if (mUpdateDialogFragmentListener != null) {
                    mUpdateDialogFragmentListener.onUpdateNotifyDialogCancel(mUpdateApp);
                }
            });
        }
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * 下载新版本，按钮上显示进度，完成后交给系统安装
     */
    private void download(final Dialog dialog, final Button upgrade) {
        // Disabled so repeated taps don't start parallel downloads into the same file. Every
        // result path below enables it again.
        upgrade.setEnabled(false);
        // Saved as cacheDir/<newVersion>.apk, the folder UpdateFileProvider serves from. A retry
        // overwrites the same file.
        mHttpManager.download(mUpdateApp.getApkFileUrl(), mActivity.getCacheDir().getPath(),
                mUpdateApp.getNewVersion() + ".apk", new HttpManager.FileCallback() {
                    @Override
                    public void onProgress(float progress, long total) {
                        // progress is a fraction from 0 to 1. For example, 0.4567 becomes 45 after
                        // the int cast and shows as 下载中 45%.
                        upgrade.setText(String.format("下载中 %d%%", (int) (progress * 100)));
                    }

                    @Override
                    public void onResponse(File file) {
                        upgrade.setEnabled(true);
                        upgrade.setText("立即升级");
                        install(file);
                        // A forced dialog stays open after the download, so the installer can be
                        // started again with another tap.
                        if (!mUpdateApp.isConstraint()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        upgrade.setEnabled(true);
                        upgrade.setText("立即升级");
                        // Long toast carrying the HttpManager error text, for example 下载失败：404 Not
                        // Found.
                        Toast.makeText(mActivity, "下载失败：" + error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void install(File file) {
        //Android 7 起不能用 file: Uri，经 UpdateFileProvider 给出 content: Uri
        Uri uri = Uri.parse("content://" + mActivity.getPackageName() + UpdateFileProvider.AUTHORITY_SUFFIX + "/" + file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and GRANT_READ_URI_PERMISSION gives it
        // read access to the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(intent);
    }

    private void addText(LinearLayout layout, String text, int size) {
        TextView textView = new TextView(mActivity);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(Color.DKGRAY);
        // Padding is given in pixels and text size in sp.
        textView.setPadding(32, 16, 32, 16);
        layout.addView(textView);
    }

    /**
     * Collects the settings; anything not set stays null, false or 0. Every check uses the
     * activity, the HttpManager and the update URL.
     */
    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private ExceptionHandler exceptionHandler;
        private boolean post;
        private Map<String, String> params;
        private Bitmap topPic;
        private int themeColor;
        private IUpdateDialogFragmentListener updateDialogFragmentListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        /**
         * The map is kept by reference, not copied, so later changes to it show up in later
         * requests.
         */
        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setTopPic(Bitmap topPic) {
            this.topPic = topPic;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.updateDialogFragmentListener = listener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
