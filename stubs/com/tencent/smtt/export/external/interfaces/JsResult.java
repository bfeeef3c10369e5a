// Stand-in for the X5 web view SDK's answer to a JS dialog.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();

    void cancel();
}
