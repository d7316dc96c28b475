/*
 * Exposes two JS-callable methods to a uni-app page, one that initialises a self-update flow and
 * one that re-runs the update check, and turns the server's update reply into both a JS result
 * object and an update dialog. initUpdateModule fills the static config (API URL, IV, keys, init
 * JSON), sets up the HTTP clients, prepares a scaled dialog header image from the app's assets,
 * then runs updateDiy once after three seconds. chickUpdate refuses to run until that static
 * config is filled, then calls updateDiy directly. updateDiy builds an UpdateAppManager, and its
 * parseJson callback decrypts the reply, compares version strings segment by segment and reports
 * the outcome.
 */
package com.vector.update_app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;
import com.vector.update_app.utils.AppUpdateUtils;
import com.vector.update_app.utils.HttpDataUtil;
import com.vector.update_app.utils.OkGoUpdateHttpUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateModule extends UniModule implements CheckUpdate {
    private static String tag = "UpdataModule";
    private CheckUpdate checkUpdateManager;
    /**
     * Holds the JSON passed to initUpdateModule; updateDiy reads "color" and "runTime" from it on
     * every check, so it must be set before any check runs.
     */
    public static JSONObject initParam;
    public static Context mContext;
    //接口地址
    public static String HOST="";
    /**
     * Obtained by reflection on android.app.ActivityThread rather than from the module context,
     * and used only to initialise the two HTTP client singletons.
     */
    private static Application mApplication;
    /**
     * Header image for the update dialog, built once during init and reused by every later check;
     * it stays null if the asset could not be read.
     */
    private Bitmap DialogTopImg;
    /**
     * These statics start empty, and chickUpdate treats an empty HOST, iv or PublicKey as "not
     * initialised". Being static, they are shared by every module instance.
     */
    public static String iv="";
    public static String PrivateKey="";
    public static String PublicKey="";
    /**
     * Any exception during setup, such as a failed reflection call, a missing "apps" asset folder
     * or a context that is not an Activity, is shown as a toast and reported through UpdateFail
     * with status 0. Note that UpdateSuccess is not called on success; it is handed to updateDiy
     * and later receives the update check result.
     */
    @UniJSMethod(uiThread = false)
    public void initUpdateModule(JSONObject init, final UniJSCallback UpdateSuccess, UniJSCallback UpdateFail) {
        mContext = mUniSDKInstance.getContext();
        initParam = init;
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            //获取currentApplication方法
            Method method = clazz.getDeclaredMethod("currentApplication");
            //获取当前activityThread类
            Method activityThread = clazz.getDeclaredMethod("currentActivityThread");
            //调用
            Object object = activityThread.invoke(null);
            //调用currentApplication方法
            mApplication = (Application) method.invoke(object);

            OkHttpUtils.getInstance().init(mApplication).debug(false, "okHttp").timeout(20 * 1000);
            OkGo.getInstance().init(mApplication);
            // Missing keys give null here, which later empty checks in chickUpdate do not guard
            // against.
            HOST =  initParam.getString("APIUrl");
            iv=initParam.getString("IV");
            PrivateKey =initParam.getString("PrivateKey");
            PublicKey =initParam.getString("PublicKey");

            // Builds the asset path from the first entry under "apps", then "/www", then the
            // TopImage value, so TopImage is expected to start with a slash.
            String TopPic ="apps/"+getAssets().list("apps")[0]+"/www"+initParam.getString("TopImage");

            // Maps the screen width to a fixed target width for the header image. For example,
            // 1080 falls through to the "<1200" branch and becomes 800, and 750 becomes 600;
            // widths under 540 keep their own value.
            int DisplayWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();//获取屏幕宽度
            if(DisplayWidth<540){
                //屏幕高度缩放后的高度未知 使用原值
            }else if(DisplayWidth<720){
                DisplayWidth = 500;
            }else if(DisplayWidth<801){
                DisplayWidth = 600;
            }else if(DisplayWidth<960){
                DisplayWidth = 700;
            }else if(DisplayWidth<1080){
                DisplayWidth = 760;
            }else if(DisplayWidth<1200){
                DisplayWidth = 800;
            }else{
                DisplayWidth = 960;
            }

            DialogTopImg = zoomImg(getImgFromAssets(TopPic),DisplayWidth);
            // Delays the first check by 3000 ms. The task cancels its own timer first so the timer
            // thread ends after one run, then calls updateDiy on that timer thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //在3秒后执行此方法，只执行一次，执行后结束计时线程
                    timer.cancel();
                    updateDiy(UpdateSuccess);
                }
            }, 3000);
        } catch (Exception e) {
            String Message = e.getMessage();
            Toast.makeText(mUniSDKInstance.getContext(),Message, Toast.LENGTH_SHORT).show();
            if (UpdateFail != null) {
                JSONObject result = new JSONObject();
                result.put("status",0);
                result.put("msg",Message);
                result.put("data",null);
                UpdateFail.invoke(result);
            }
        }
    }
    /**
     * Manual re-check. It checks only the static config, which is empty until initUpdateModule has
     * assigned it, and then reuses updateDiy with the caller's callback.
     */
    @UniJSMethod(uiThread = false)
    public void chickUpdate(UniJSCallback UpdateResult){
        if(HOST.isEmpty()||iv.isEmpty()||PublicKey.isEmpty()||initParam==null){
            Toast.makeText(mUniSDKInstance.getContext(),"请先初始化", Toast.LENGTH_SHORT).show();
            return;
        }
        updateDiy(UpdateResult);
    }

    /**
     * Scales both axes by the same factor, so the aspect ratio is kept. A 400×200 image zoomed to
     * 800 gets factor 2.0 and becomes 800×400. A null input returns null rather than throwing.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth) {
        Bitmap newbm=null;
        if (bm!=null) {
            // 得到bitmap的大小
            int width = bm.getWidth();
            int height = bm.getHeight();
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            // 得到新的图片

            newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        }
        return newbm;
    }

    /**
     * Returns null when the asset is missing or cannot be decoded. The error is only logged, so
     * init continues with no header image.
     */
    private Bitmap getImgFromAssets(String fileName){
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = getAssets().open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            UniLogUtils.e(tag,e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Depends on mContext, so it must only be called after initUpdateModule has set it.
     */
    private AssetManager getAssets() {
        return mContext.getAssets();
    }

    /**
     * Runs one update check: it builds the manager from the static config, sends runTime as the
     * "RunTime" parameter to HOST, and lets the parseJson callback report to UpdateResult.
     * Exceptions from the HTTP layer are only printed.
     */
    public void updateDiy(UniJSCallback UpdateResult) {
        // Default theme color, replaced only when init supplies a non-empty "color" string.
        int themeColor = 0xffffac5d;
        if(initParam.containsKey("color")&&!initParam.getString("color").isEmpty()){
            themeColor = UniResourceUtils.getColor(initParam.getString("color"));
        }
        Map<String,String> pars = new HashMap<>();
        pars.put("RunTime",initParam.getString("runTime"));
        new UpdateAppManager
                .Builder()
                //当前Activity
                .setActivity((Activity) mUniSDKInstance.getContext())
                //实现httpManager接口的对象
                .setHttpManager(new OkGoUpdateHttpUtil())
                //更新地址
                .setUpdateUrl(HOST)
                .handleException(new ExceptionHandler() {
                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                    }
                })
                .setPost(false)
                .setParams(pars)
                .setTopPic(DialogTopImg)
                .setThemeColor(themeColor)
                .setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
                    @Override
                    public void onUpdateNotifyDialogCancel(UpdateAppBean updateApp) {

                    }
                })
                .build()
                .checkNewApp(new UpdateCallback() {
                    /**
                     * 解析json,自定义协议
                     *
                     * @param json 服务器返回的json
                     * @return UpdateAppBean
                     */
                    @Override
                    protected UpdateAppBean parseJson(String json) {
                        UpdateAppBean updateAppBean = new UpdateAppBean();
                        JSONObject result = new JSONObject();

                        try {
                            // The status is read with optInt, so a reply without "status" counts
                            // as 0 and takes the error branch, which reports the server's "msg".
                            org.json.JSONObject obj = new org.json.JSONObject(json);
                            result.put("status",obj.optInt("status"));
                            if(obj.optInt("status")==1) {

                                // Only a successful reply carries an encrypted "data" string.
                                // After decryption it must be JSON with VersionNum, FilePath,
                                // VersionDes, FileSize and IfMustUpdate.
                                String decryptedData = HttpDataUtil.Decrypt(obj.optString("data"));
                                JSONObject data = JSON.parseObject(decryptedData);
                                String newVersion = data.getString("VersionNum");
                                String versionName = AppUpdateUtils.getVersionName(mContext);
                                //逐段比较版本号，缺的段按0算
                                String[] newParts = newVersion.split("\\.");
                                String[] oldParts = versionName.split("\\.");
                                int compare = 0;
                                // Stops at the first unequal segment, and a missing segment counts
                                // as 0. For new "2.0.1" against installed "2.0", the segments 2=2
                                // and 0=0 are equal, then 1>0 gives compare 1. For "1.2" against
                                // "1.10", 2<10 gives -1, so there is no update. A non-numeric
                                // segment throws, and the catch block reports it.
                                for (int i = 0; compare == 0 && i < Math.max(newParts.length, oldParts.length); i++) {
                                    compare = Long.compare(i < newParts.length ? Long.parseLong(newParts[i]) : 0, i < oldParts.length ? Long.parseLong(oldParts[i]) : 0);
                                }
                                // Only a strictly newer version fills the bean. An equal or older
                                // version leaves it at its defaults and reports isNew false with
                                // the decrypted data.
                                if (compare > 0) {
                                    result.put("msg","检测到新版本");
                                    result.put("data",data);
                                    result.put("isNew",true);
                                    // setConstraint is true only when IfMustUpdate equals 1, which
                                    // makes the update mandatory.
                                    updateAppBean
                                            //（必须）是否更新Yes,No
                                            .setUpdate("Yes")
                                            //（必须）新版本号，
                                            .setNewVersion(newVersion)
                                            //（必须）下载地址
                                            .setApkFileUrl(data.getString("FilePath"))
                                            //不设置会使用默认提示
                                            .setUpdateDefDialogTitle(String.format("检测到新版本 %s", newVersion))
                                            //设置更新日志为空，或者不调用该方法，则不会显示更新日志
                                            .setUpdateLog(data.getString("VersionDes"))
                                            //大小，不设置不显示大小，可以不设置
                                            .setTargetSize(data.getString("FileSize"))
                                            //是否强制更新，可以不设置
                                            .setConstraint(data.getInteger("IfMustUpdate")==1);
                                } else {
                                    result.put("msg","未检测到新版本");
                                    result.put("data",data);
                                    result.put("isNew",false);
                                }
                            }else{
                                result.put("msg",obj.optString("msg"));
                                result.put("data",null);
                            }
                            // The JS callback is invoked from inside the parse, before the manager
                            // acts on the returned bean. It fires exactly once per reply, either
                            // here or in the catch block.
                            UpdateResult.invoke(result);
                        } catch (Exception e) {
                            // Decryption, JSON or number-parsing failures are reported as status 0
                            // with the exception text prefixed to "msg".
                            e.printStackTrace();
                            result.put("status",0);
                            result.put("msg","参数出错:"+e.getMessage());
                            result.put("data",null);
                            result.put("isNew",false);
                            UpdateResult.invoke(result);
                        }
                        return updateAppBean;
                    }

                    /**
                     * 有新版本
                     *
                     * @param updateApp        新版本信息
                     * @param updateAppManager app更新管理器
                     */
                    @Override
                    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                        // Shows the manager's update dialog, which uses the header image, theme
                        // color and bean fields set above.
                        updateAppManager.showDialogFragment();
                    }

                    /**
                     * 网络请求之前
                     */
                    @Override
                    public void onBefore() {
                    }

                    /**
                     * 网络请求之后
                     */
                    @Override
                    public void onAfter() {
                    }

                    /**
                     * 没有新版本
                     */
                    @Override
                    public void noNewApp(String error) {
                        // Only a toast is shown here; the JS side has already been told isNew
                        // false by parseJson.
                        Toast.makeText(mUniSDKInstance.getContext(),"没有新版本", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 是否有下个版本
     *
     * @param bl 是否有下个版本
     */
    @Override
    public void isNewVersion(Boolean bl) {

    }
}
