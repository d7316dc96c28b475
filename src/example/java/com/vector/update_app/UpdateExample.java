/*
 * Runs UpdateModule inside a Robolectric activity the way a uni-app host would. It reads an init
 * JSON from a file, calls initUpdateModule and then chickUpdate, and after each call pumps the
 * main looper until a callback arrives. Along the way it prints every callback payload, every new
 * Toast and every newly shown dialog. The callbacks append to results, and waitForResult compares
 * its size with the count taken before the call. UpdateModuleTest reuses dialogTexts and textViews
 * to read dialog contents.
 */
package com.vector.update_app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * 示例：在 Robolectric 里替 uni-app 宿主加载 UpdateModule，
 * 用 -Dinit 指定的 init JSON 调用 initUpdateModule 和 chickUpdate，打印回调、Toast 和更新对话框的文字。
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
    /**
     * Every callback payload in arrival order. waitForResult takes growth of this list as the sign
     * that the pending call has answered.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Number of toasts already printed, so that only toasts shown since the last check get
     * printed.
     */
    private int toasts;
    /**
     * The last dialog printed. A dialog is printed once, when it first becomes the latest showing
     * dialog.
     */
    private Dialog dialog;

    @Test
    public void run() throws Exception {
        // The path comes from the system property init and falls back to the sample file, relative
        // to the working directory.
        String path = System.getProperty("init", "stubs/updateserver/sample/init.json");
        JSONObject init = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateModule module = new UpdateModule();
        // UpdateModule reaches the activity through this instance, so it must be set before any
        // module call.
        module.mUniSDKInstance = new UniSDKInstance(activity);

        module.initUpdateModule(init, data -> print("initUpdateModule 回调", data), data -> print("fail 回调", data));
        waitForResult();
        // chickUpdate needs an earlier init, since without one it only shows a toast, so init's
        // answer is awaited first.
        module.chickUpdate(data -> print("chickUpdate 回调", data));
        waitForResult();
    }

    private void print(String name, Object data) {
        System.out.println(name + "：" + JSON.toJSONString(data));
        results.add(data);
    }

    //等回调（检查在 init 3 秒后开始），其间打印新的 Toast 和对话框
    private void waitForResult() throws InterruptedException {
        int count = results.size();
        // At most 150 rounds of 100 ms, about 15 seconds. The loop stops as soon as one new result
        // appears.
        for (int i = 0; i < 150 && results.size() == count; i++) {
            // Runs the tasks posted to the main looper, which is where the network callbacks are
            // delivered.
            ShadowLooper.idleMainLooper();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast：" + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("更新对话框：" + dialogTexts(dialog));
            }
            // A real sleep gives the background network threads time to post their results.
            Thread.sleep(100);
        }
    }

    static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Depth-first walk that collects TextViews in layout order. Buttons count as well, because
     * Button extends TextView.
     */
    static List<TextView> textViews(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
