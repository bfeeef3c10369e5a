/*
 * Describes one package; distinct infos are equal only when they share a non-empty urlMD5, so two
 * infos with the same URL MD5 but different versions compare equal.
 */
package com.tencent.grobot.nb.pack;

import android.text.TextUtils;

public class PackageInfo {
    /** 新包 MD5 */
    public String fileMD5;
    public String unzipMD5;
    public String fileName;
    /** 下载地址 */
    public String downloadUrl;
    public String versionNo;
    public String urlMD5;

    public boolean equals(Object object) {
        return object == this || object != null && !TextUtils.isEmpty(this.urlMD5) && this.urlMD5.equals(((PackageInfo)object).urlMD5);
    }

    public int hashCode() {
        return this.urlMD5 == null ? 0 : this.urlMD5.hashCode();
    }
}
