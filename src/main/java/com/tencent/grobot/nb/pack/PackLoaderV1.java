/*
 * Fetches package info from the first-version endpoint and turns the JSON reply into a PackageInfo
 * for the listener. request() sends a GET through URLRequester with this object as callback.
 * onResult unwraps the reply and passes the inner JSON string to resolveRetString, which builds
 * the info and reports success, never marked as server-forced. resolveRetString is public so
 * PackManager can also feed it JSON built from a URL.
 */
package com.tencent.grobot.nb.pack;

import android.text.TextUtils;

import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.request.IURLRequestListener;
import com.tencent.up.nb.update.request.URLRequester;

import org.json.JSONObject;

public final class PackLoaderV1 extends IPackLoader implements IURLRequestListener {

    public static final String TAG = "PackLoaderV1";

    public PackLoaderV1(String gameId, String openId, boolean isDebug) {
        super(gameId, openId, isDebug);
    }

    @Override
    public void onResult(int code, String dataString) {
        // A 302 reply is handled by parsing its body with FuncUtils.parseUrlData; any other
        // non-zero code or an empty body returns without calling the listener.
        if (code != 0 || TextUtils.isEmpty(dataString)) {
            if (code == 302) {
                if (!TextUtils.isEmpty(dataString)) {
                    TLog.d("NBUpdate 302", "result " + dataString);
                    JSONObject object = FuncUtils.parseUrlData(dataString);
                    if (object != null) {
                        resolveRetString(object.toString());
                        return;
                    }
                }
                TLog.d(TAG, "result null");
            }
        } else {
            try {
                JSONObject object = new JSONObject(dataString);
                // The package JSON is read as a string from "data", falling back to "result" when
                // "data" is missing or empty; if both are empty nothing is reported.
                String downloadJson = object.optString("data");
                if (!TextUtils.isEmpty(downloadJson)) {
                    resolveRetString(downloadJson);
                } else {
                    downloadJson = object.optString("result");
                    if (!TextUtils.isEmpty(downloadJson)) {
                        resolveRetString(downloadJson);
                    }
                }
            } catch (Exception e) {
                TLog.e(TAG, " onResult" + e);
            }
        }
    }

    @Override
    public void request() {
        StringBuilder url = new StringBuilder();
        // Debug builds query the test host; the query also carries the fixed app key and system
        // Android.
        if (isDebug) {
            url.append("https://test.pack-api.example");
        } else {
            url.append("https://pack-api.example");
        }
        url.append("/native/pack/url")
                .append("?appKey=").append("YOUR_APP_KEY")
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=").append("Android");

        URLRequester.getUrl(url.toString(), this);
    }

    public void resolveRetString(String str) {
        TLog.d(TAG, "resolveRetString " + str);

        try {
            JSONObject jsonObject = new JSONObject(str);
            String downloadUrl = jsonObject.optString("url");
            // The saved file name is the MD5 of the download URL plus .zip, so the name changes
            // whenever the URL does.
            String saveName = FuncUtils.getStringMD5(downloadUrl) + ".zip";

            PackageInfo info = new PackageInfo();
            info.fileMD5 = jsonObject.optString("pack_md5");
            info.versionNo = jsonObject.optString("version_no");
            info.fileName = saveName;
            info.downloadUrl = downloadUrl;
            info.urlMD5 = FuncUtils.getStringMD5(downloadUrl);
            TLog.d(TAG, "服务器新包 md5 " + info.fileMD5 + " 版本号 " + info.versionNo + " fileName " + saveName);
            callListener(PackListener.CODE_SUCCESS, info, false);

        } catch (Exception e) {
            // A parse failure is only printed, so the listener is not called.
            e.printStackTrace();
        }
    }
}
