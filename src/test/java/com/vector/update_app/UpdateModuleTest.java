/*
 * Robolectric tests for UpdateModule and UpdateAppManager against a local UpdateServer. setUp
 * starts the server on a free port with KEY and IV, serving a temp folder. record writes the
 * version JSON that the server answers for a run time, and a test can drop app.apk into the same
 * folder to serve a download. init and next call the module, pump the main looper until a new
 * result lands in results, and return it. The tests then inspect the shown dialog, toasts and
 * started activities through Robolectric shadows.
 */
package com.vector.update_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniSDKInstance;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {
    /**
     * Given to the server here and to the module as PublicKey. The last chickUpdate test shows
     * that a different PublicKey makes requests fail.
     */
    static final String KEY = "0123456789abcdef";
    static final String IV = "abcdef9876543210";
    File folder;
    HttpServer server;
    String base;
    Activity activity;
    UpdateModule module;
    final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("update").toFile();
        // Port 0 lets the system choose a free port. The real port is read back on the next line.
        server = UpdateServer.start(0, KEY, IV, folder);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new UpdateModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * One record file per run time, named <runTime>.json. FilePath points at app.apk on the same
     * server, and IfMustUpdate 1 makes the update forced, as mustUpdateDialogCannotBeClosed
     * checks.
     */
    void record(String runTime, String version, int mustUpdate) throws Exception {
        String json = "{\"VersionNum\":\"" + version + "\",\"FilePath\":\"" + base + "app.apk\","
                + "\"VersionDes\":\"修复问题\",\"FileSize\":\"5M\",\"IfMustUpdate\":" + mustUpdate + "}";
        Files.write(new File(folder, runTime + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the settings the module expects and returns the first result it reports. Both the
     * success and the fail callback add to results, so either one ends the wait.
     */
    JSONObject init(String runTime) throws Exception {
        JSONObject init = new JSONObject();
        init.put("APIUrl", base + "api/update");
        init.put("IV", IV);
        init.put("PrivateKey", "private");
        init.put("PublicKey", KEY);
        // A path rather than an image. The first test checks that the dialog's top picture was
        // loaded from it.
        init.put("TopImage", "/static/update_top.png");
        init.put("color", "#ff3366cc");
        init.put("runTime", runTime);
        module.initUpdateModule(init, results::add, results::add);
        return next();
    }

    JSONObject next() throws Exception {
        int count = results.size();
        // Returns the first result added after the call. If none arrives in time, results.get
        // throws IndexOutOfBoundsException.
        waitFor(() -> results.size() > count);
        return (JSONObject) results.get(count);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds. Main-looper tasks run between sleeps, so
        // callbacks posted from network threads get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Searches the dialog's views depth-first and returns the first TextView whose text equals
     * text, or null. Buttons match too.
     */
    static TextView find(Dialog dialog, String text) {
        for (TextView view : UpdateExample.textViews(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void initReportsNewVersionAndShowsDialog() throws Exception {
        record("demo", "2.1.3", 0);
        JSONObject result = init("demo");
        assertEquals(1, result.getIntValue("status"));
        assertEquals("检测到新版本", result.getString("msg"));
        assertTrue(result.getBoolean("isNew"));
        assertEquals("2.1.3", result.getJSONObject("data").getString("VersionNum"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = UpdateExample.dialogTexts(dialog);
        assertTrue(texts.toString(), texts.containsAll(List.of("检测到新版本 2.1.3", "新版本大小：5M", "修复问题", "立即升级", "关闭")));
        // The title's parent is the dialog layout, whose first child is the top picture when one
        // was set.
        ImageView top = (ImageView) ((ViewGroup) find(dialog, "检测到新版本 2.1.3").getParent()).getChildAt(0);
        assertNotNull(top.getDrawable());
        // Close cancels the dialog, which also dismisses it.
        find(dialog, "关闭").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mustUpdateDialogCannotBeClosed() throws Exception {
        record("demo", "2.1.3", 1);
        init("demo");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(UpdateExample.dialogTexts(dialog).contains("关闭"));
        // Back press does nothing on a non-cancelable dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void upgradeDownloadsAndStartsInstallerAfterFailedTry() throws Exception {
        record("demo", "2.1.3", 0);
        init("demo");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView upgrade = find(dialog, "立即升级");
        // app.apk doesn't exist yet, so this first download gets a 404 from the server.
        upgrade.performClick();
        assertFalse(upgrade.isEnabled());
        // Both the success path and the error path enable the button again, so this waits for
        // whichever comes first.
        waitFor(upgrade::isEnabled);
        assertEquals("下载失败：404 Not Found", ShadowToast.getTextOfLatestToast());
        // A failed download leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        byte[] apk = new byte[100000];
        // Seeded random bytes keep the content the same from run to run.
        new java.util.Random(1).nextBytes(apk);
        Files.write(new File(folder, "app.apk").toPath(), apk);
        upgrade.performClick();
        List<String> shown = new ArrayList<>();
        // Runs one main-looper task at a time and records the button text after each one, so the
        // progress texts aren't merged into one idle pass. It sleeps 10 ms only when the queue is
        // empty, to wait for the download thread. The loop ends when the non-forced dialog is
        // dismissed after the download, or after 1000 rounds.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(upgrade.getText().toString());
        }
        // Reaching 100% shows that progress was posted for the final chunk.
        assertTrue(shown.toString(), shown.contains("下载中 100%"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertEquals("content", intent.getData().getScheme());
        // The content resolver reads through UpdateFileProvider, so the bytes must equal what the
        // server sent.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void chickUpdateBeforeInitAsksForInit() {
        // These are static fields of UpdateModule, so they are reset here to keep any earlier init
        // from counting.
        UpdateModule.HOST = "";
        UpdateModule.initParam = null;
        module.chickUpdate(results::add);
        assertEquals("请先初始化", ShadowToast.getTextOfLatestToast());
        // Without init the module answers with a toast only and never calls the callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void chickUpdateReportsEachAnswer() throws Exception {
        record("demo", "2.1.2", 0);
        // A record of 2.1.2 makes init report no new version.
        assertFalse(init("demo").getBoolean("isNew"));

        // Each reply is awaited with next before the record changes, so every result matches the
        // record current at its call.
        module.chickUpdate(results::add);
        JSONObject result = next();
        assertEquals("未检测到新版本", result.getString("msg"));
        assertFalse(result.getBoolean("isNew"));
        // The no-update answer also shows the toast 没有新版本.
        assertEquals("没有新版本", ShadowToast.getTextOfLatestToast());

        record("demo", "2.2", 0);
        module.chickUpdate(results::add);
        assertTrue(next().getBoolean("isNew"));

        // With no record for the run time, the answer has status 0 and no data.
        new File(folder, "demo.json").delete();
        module.chickUpdate(results::add);
        result = next();
        assertEquals(0, result.getIntValue("status"));
        assertEquals("没有该运行环境的版本记录", result.getString("msg"));
        assertNull(result.get("data"));

        record("demo", "2.1.3", 0);
        // A public key that differs from the server's turns the answer into an error whose message
        // starts with 参数出错.
        UpdateModule.PublicKey = "fedcba9876543210";
        module.chickUpdate(results::add);
        result = next();
        assertEquals(0, result.getIntValue("status"));
        assertTrue(result.getString("msg"), result.getString("msg").startsWith("参数出错"));
    }

    @Test
    public void closingDialogCallsListener() throws Exception {
        // parseJson ignores the server reply and returns this bean with update set to Yes. Any
        // successful response therefore leads to hasNewApp and the dialog.
        final UpdateAppBean bean = new UpdateAppBean().setUpdate("Yes").setUpdateDefDialogTitle("检测到新版本");
        final List<UpdateAppBean> cancelled = new ArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("RunTime", "demo");
        new UpdateAppManager.Builder()
                .setActivity(activity)
                .setHttpManager(new com.vector.update_app.utils.OkGoUpdateHttpUtil())
                .setUpdateUrl(base + "api/update")
                .setParams(params)
                .setUpdateDialogFragmentListener(cancelled::add)
                .build()
                .checkNewApp(new UpdateCallback() {
                    @Override
                    protected UpdateAppBean parseJson(String json) {
                        return bean;
                    }

                    @Override
                    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                        updateAppManager.showDialogFragment();
                    }

                    @Override
                    protected void onBefore() {
                    }

                    @Override
                    protected void onAfter() {
                    }

                    @Override
                    protected void noNewApp(String error) {
                    }
                });
        // Waits for the network reply, which shows the dialog through hasNewApp.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        find(ShadowDialog.getLatestDialog(), "关闭").performClick();
        // Dialog.cancel delivers the cancel listener through a message on the main looper, so the
        // looper runs before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cancelled.size());
        // The listener receives the very bean that parseJson returned.
        assertSame(bean, cancelled.get(0));
    }
}
