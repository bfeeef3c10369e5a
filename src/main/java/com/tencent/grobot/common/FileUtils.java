/*
 * Saves a bitmap into the Camera folder under shared DCIM storage and asks the media scanner to
 * index it. saveBitmapToCamera returns false when the folder cannot be created, when compression
 * fails or when writing throws. The scan broadcast is sent only after the file is closed.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /** 相册的相机目录 */
    public static File getCameraDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** 把图片写入相机目录并通知媒体库；成功返回 true */
    public static boolean saveBitmapToCamera(Context context, Bitmap bitmap, String fileName,
                                             Bitmap.CompressFormat format) {
        File dir = getCameraDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest setting; lossless formats such as PNG ignore it.
            if (!bitmap.compress(format, 100, out)) {
                return false;
            }
        } catch (IOException e) {
            TLog.e("FileUtils", "saveBitmapToCamera " + e);
            return false;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }
}
