/*
 * HttpManager built on OkGo's shared OkHttpClient. GET adds params as query parameters and POST
 * sends them as a form body. Both go through enqueue, which reads the body on OkHttp's background
 * thread. download streams the body to a file and reports each new percent step. Every callback is
 * posted to the main looper through mainHandler, so UI code can use the results directly.
 */
package com.vector.update_app.utils;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用 OkGo 实现的 HttpManager，回调切回主线程
 */
public class OkGoUpdateHttpUtil implements HttpManager {
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread creates
     * this object.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void asyncGet(String url, Map<String, String> params, Callback callBack) {
        // HttpUrl.get throws IllegalArgumentException for a URL it can't parse. The builder
        // percent-encodes the query values.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callBack);
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, Callback callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        // Form fields are sent as application/x-www-form-urlencoded.
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callBack);
    }

    private void enqueue(Request request, final Callback callBack) {
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures pass only the IOException message, which may be null.
                mainHandler.post(() -> callBack.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, and string() also closes it.
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> callBack.onResponse(body));
                } else {
                    // Non-2xx replies become errors made of code plus reason, such as 404 Not
                    // Found, and the body is dropped.
                    final String error = response.code() + " " + response.message();
                    mainHandler.post(() -> callBack.onError(error));
                }
            }
        });
    }

    @Override
    public void download(String url, final String path, final String fileName, final FileCallback callback) {
        Request request = new Request.Builder().url(url).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Written to path/fileName, replacing any earlier file with that name.
                final File file = new File(path, fileName);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Thrown so the catch below reports HTTP failures through the same onError
                        // path.
                        throw new IOException(response.code() + " " + response.message());
                    }
                    // contentLength is -1 when the server sends no length. In that case no
                    // progress is reported, only the final result.
                    final long total = body.contentLength();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int percent = -1;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            //进度变化时才通知，避免刷屏
                            if (total > 0 && done * 100 / total != percent) {
                                // Worked example: with total 100000 and a first read of 8192
                                // bytes, 819200 / 100000 = 8, so percent becomes 8 and progress
                                // becomes 0.08192. Later reads within the same percent post
                                // nothing. done is a long, so done * 100 doesn't overflow on large
                                // files.
                                percent = (int) (done * 100 / total);
                                final float progress = (float) done / total;
                                mainHandler.post(() -> callback.onProgress(progress, total));
                            }
                        }
                    }
                } catch (IOException e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                    return;
                }
                // Posted only after both streams are closed, so the file is complete when
                // onResponse runs.
                mainHandler.post(() -> callback.onResponse(file));
            }
        });
    }
}
