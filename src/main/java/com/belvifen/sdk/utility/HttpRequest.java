/*
 * Sends signed form posts through OkHttp and turns the JSON reply into a KiyuApiBaseData. post
 * takes the caller's envelope, adds device info to its inner "data" object, and signs it. It then
 * sends cert, sign, version, signData and data as form fields. postJSON wraps post and maps each
 * failure kind to its own SYS code instead of throwing. Both calls block, so callers run them off
 * the UI thread.
 */
package com.belvifen.sdk.utility;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belvifen.sdk.entity.KiyuApiBaseData;
import com.belvifen.sdk.utility.secure.RSA;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    private static HttpRequest httpRequest = null;
    private final String TAG = "KiyuSDKHttpRequest";

    /**
     * debug 使用
     **/
    public static boolean isDebug = false;

    /**
     * A single client, reused for every request through the shared instance.
     */
    OkHttpClient client = new OkHttpClient();

    private HttpRequest() {

    }

    public static HttpRequest getInstance() {
        if (httpRequest == null) {
            httpRequest = new HttpRequest();
        }

        return httpRequest;
    }

    /**
     * 執行post的動作
     *
     * @param url
     * @param data 這裡的data是RequestBaseDataJSON訊息 內容外面多包一層cert sign等等
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public String post(String url, JSONObject data) throws IOException, JSONException {

        // 取出要簽章的json data
        JSONObject tmpData = data.getJSONObject("data");
        // Added before the object is serialized, so the digest covers it. This also changes the
        // caller's JSON object. The value reads "device|brand|product|manufacturer".
        tmpData.put("device", Build.DEVICE + "|" + Build.BRAND + "|" + Build.PRODUCT + "|" + Build.MANUFACTURER);

        String jsonData = tmpData.toString();
        // The signed text is sign, then the data JSON, then cert. The receiver must rebuild it in
        // that same order to compare signData.
        String signData = data.getString("sign") + jsonData + data.getString("cert");
        String signDataHash = RSA.SHA1(signData);

        if (isDebug) {
            log("url= " + url);

            log("cert= " + data.getString("cert"));
            log("sign= " + data.getString("sign"));
            log("version= " + data.getString("version"));


            log("request1= " + jsonData);
            log("request2= " + signDataHash);
        }

        RequestBody formBody = new FormBody.Builder()
                .add("cert", data.getString("cert"))
                .add("sign", data.getString("sign"))
                .add("version", data.getString("version"))
                .add("signData", signDataHash)
                .add("data", jsonData)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // execute is synchronous and throws IOException on network failure. The whole body is read
        // into a string.
        Response response = client.newCall(request).execute();
        String resultString = response.body().string();

        if (isDebug) {
            log("Response= " + resultString);
        }

        return resultString;
    }

    /**
     * 送出請求並解析回覆
     *
     * @param url
     * @param data
     * @return
     */
    public KiyuApiBaseData postJSON(final String url, final JSONObject data) {
        KiyuApiBaseData kiyuApiBaseData = new KiyuApiBaseData();

        String responseString = "";
        try {
            responseString = post(url, data);

            // An empty reply gives SYS999. A reply missing any of the four keys makes getBoolean
            // or getString throw, which gives SYS998. success is set only when a reply parses
            // fully.
            if (!TextUtils.isEmpty(responseString)) {
                JSONObject res = new JSONObject(responseString);
                kiyuApiBaseData.success = res.getBoolean("success");
                kiyuApiBaseData.message = res.getString("message");
                kiyuApiBaseData.code = res.getString("code");
                kiyuApiBaseData.jsonDataString = res.getString("data");

            } else {
                // 沒有回覆返回
                kiyuApiBaseData.code = "SYS999";
                kiyuApiBaseData.message = "伺服器發生問題";
            }

        } catch (JSONException e) {
            e.printStackTrace();

            kiyuApiBaseData.code = "SYS998";
            kiyuApiBaseData.message = "伺服器發生問題";

        } catch (IOException e) {
            e.printStackTrace();

            kiyuApiBaseData.code = "SYS997";
            kiyuApiBaseData.message = "SYS997網路發生問題";

        } catch (Exception e) {
            e.printStackTrace();

            kiyuApiBaseData.code = "SYS996";
            kiyuApiBaseData.message = "SYS996異常列外錯誤";
        }

        log(kiyuApiBaseData.code, kiyuApiBaseData.message);
        // Holds the raw reply, or "" when post threw before returning one.
        kiyuApiBaseData.result = responseString;

        return kiyuApiBaseData;
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    private void log(String title, String msg) {
        Log.d(TAG, title + ":" + msg);
    }
}
