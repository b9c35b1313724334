/*
 * Sends every request as a JSON POST to the server address plus the given path, using a fresh
 * OkHttp client whose name lookups go through OkHttpDns. Caller headers come first, then fixed
 * headers with a new request id and the token saved in the user preferences. The call is enqueued,
 * so the callback runs later, off the calling thread.
 */
package com.torvavel.canread.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpUtil {

    /**
     * 参数2 request地址： /xx/xx/xx，注意每个地址前面加上"/"
     * 参数3 请求头headers，键值对
     * 参数4 请求体body(post请求体）, 键值对
     * 参数5 回调callback
     * 注意，需要在主线程更新UI时，用 runOnUiThread
     */
    public static void sendOKHttpRequest(Context cxt,
                                         String request,
                                         Map<String,String> headers,
                                         Map<String,Object> body,
                                         Callback callback) {
        //请求的默认实例
        OkHttpClient okHttpClient = new OkHttpClient.Builder().
                dns(OkHttpDns.getInstance(cxt)).
                build();
        //创建Request对象
        Request.Builder requestBuilder = new Request.Builder().
                url(Constants.serverUrl + request);
        //if headers size > 0,注意可能会多个headers
        if ((headers != null)&&(headers.size() > 0)) {
            // addHeader appends rather than replaces, so a caller header that uses one of the
            // fixed names below is sent twice with different values.
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        //读取 user content中的token
        SharedPreferences userData = cxt.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Before a token is saved this is the empty string, and the header is still sent with it.
        String token = userData.getString("userToken","");
        String random_code = UUID.randomUUID().toString();
        //config the required headers
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("X-REQUEST-ID", random_code);
        requestBuilder.addHeader("X-DEVICE", "android");
        requestBuilder.addHeader("X-AUTH-TOKEN", token);

        //将body封装为json对象
        String jsonBody;
        // The body is copied into a new map, so a null or empty body is sent as {}.
        Map<String,Object> data = new HashMap<>();
        //如果body不为空，复制其中的键值对
        if ((body != null) && (body.size() > 0)) {
            for (Map.Entry<String,Object> entry : body.entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        jsonBody = JSON.toJSONString(data);

        requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody));
        String url = Constants.serverUrl + request;
        // enqueue returns at once; the url set here is the same as the one given to the builder
        // above.
        okHttpClient.newCall(requestBuilder.url(url).build()).enqueue(callback);
    }

}
