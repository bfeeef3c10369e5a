/*
 * Fetches package info from the second-version endpoint, checks that the reply echoes this
 * request, and reports either a PackageInfo or an error code to the listener. Each failure it
 * detects is reported with a non-success code, which PackManager uses to fall back to the
 * first-version loader. A server-set forced flag travels with a successful result.
 */
package com.tencent.grobot.nb.pack;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.grobot.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.request.IURLRequestListener;
import com.tencent.up.nb.update.request.URLRequester;

import org.json.JSONException;
import org.json.JSONObject;

public final class PackLoaderV2 extends IPackLoader implements IURLRequestListener {

    public static final String TAG = "PackLoaderV2";

    public PackLoaderV2(String gameId, String openId, boolean debug) {
        super(gameId, openId, debug);
    }

    @Override
    public void onResult(int code, String dataString) {
        // do-while(false) lets a transport failure or an empty body break out to the final call,
        // which passes the transport code on unchanged.
        do {
            if (code != 0 || TextUtils.isEmpty(dataString)) {
                break;
            }

            try {
                JSONObject data = new JSONObject(dataString);
                // A missing errCode reads as -1, so a reply without it is treated as a failure,
                // and any non-zero value is passed to the listener as the result code.
                int errCode = data.optInt("errCode", -1);
                if (errCode != 0) {
                    callListener(errCode, null, false);
                    return;
                }

                JSONObject info = data.optJSONObject("data");
                if (info == null) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }

                String appKey = info.optString("appKey");
                String gameId = info.optString("gameId");
                String system = info.optString("system");

                // The reply must echo the fixed app key, this loader's gameId and Android; any
                // mismatch is reported as a data error.
                if (!"YOUR_APP_KEY".equals(appKey) || !this.gameId.equals(gameId) || !"Android".equals(system)) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }

                String realLink = info.optString("realLink");
                if (TextUtils.isEmpty(realLink)) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                    return;
                }

                try {
                    // md5 and forced come from the query string of realLink; for example a link
                    // ending in ?md5=ab12&forced=1 yields fileMD5 ab12 and a forced result, while
                    // a missing md5 is a data error.
                    Uri uri = Uri.parse(realLink);
                    String md5 = uri.getQueryParameter("md5");
                    String forced = uri.getQueryParameter("forced");
                    if (TextUtils.isEmpty(md5)) {
                        callListener(PackListener.CODE_DATA_ERROR, null, false);
                        return;
                    }
                    PackageInfo pack = new PackageInfo();
                    pack.fileMD5 = md5;
                    pack.versionNo = info.optString("reqVersion");
                    pack.fileName = FuncUtils.getStringMD5(realLink) + ".zip";
                    pack.downloadUrl = realLink;
                    pack.urlMD5 = FuncUtils.getStringMD5(realLink);
                    callListener(PackListener.CODE_SUCCESS, pack, "1".equals(forced));
                } catch (NullPointerException e) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                } catch (UnsupportedOperationException e) {
                    callListener(PackListener.CODE_DATA_ERROR, null, false);
                }

                return;
            } catch (JSONException e) {
                TLog.e(TAG, " onResult" + e);
                callListener(PackListener.CODE_DATA_ERROR, null, false);
                return;
            }
        } while (false);

        callListener(code, null, false);
    }

    @Override
    public void request() {
        StringBuilder url = new StringBuilder();
        if (isDebug) {
            url.append("https://test.pack-api.example");
        } else {
            url.append("https://pack-api.example");
        }
        // Adds a version parameter that the first-version request does not send.
        url.append("/native/pack/nburl")
                .append("?appKey=").append("YOUR_APP_KEY")
                .append("&gameId=").append(gameId)
                .append("&openId=").append(openId)
                .append("&system=").append("Android")
                .append("&version=").append("3.5.0");

        URLRequester.getUrl(url.toString(), this);
    }
}
