package com.vector.update_app.utils;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.vector.update_app.HttpManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用 OkGo 实现的 HttpManager，回调切回主线程
 */
public class OkGoUpdateHttpUtil implements HttpManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void asyncGet(String url, Map<String, String> params, Callback callBack) {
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
        enqueue(new Request.Builder().url(url).post(form.build()).build(), callBack);
    }

    private void enqueue(Request request, final Callback callBack) {
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callBack.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> callBack.onResponse(body));
                } else {
                    final String error = response.code() + " " + response.message();
                    mainHandler.post(() -> callBack.onError(error));
                }
            }
        });
    }
}
