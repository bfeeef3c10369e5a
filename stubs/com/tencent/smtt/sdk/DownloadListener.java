// Stand-in for the X5 web view SDK's download listener.
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                         long contentLength);
}
