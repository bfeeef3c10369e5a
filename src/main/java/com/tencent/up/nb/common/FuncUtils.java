/*
 * File and data helpers for the package layer. They cover MD5 of strings, files and whole unpacked
 * directories, zip extraction, recursive delete and copy, copying a bundled asset out, the package
 * preferences file, and turning URL query parameters into JSON. The MD5 helpers share one digest
 * factory and a lowercase hex encoder, and they stream files in 8 KB chunks.
 */
package com.tencent.up.nb.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FuncUtils {
    /** assets 内置包的文件名 */
    public static final String ASSETS_PACKAGE_NAME = "nb_package.zip";
    public static final String PREFS_NAME = "NBPackagePrefs";

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support MD5, so this exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so byte -1 becomes "ff". Each
            // byte gives exactly two characters, so a 16-byte MD5 yields 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static void update(MessageDigest digest, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        }
    }

    public static String getStringMD5(String str) {
        // A null string yields an empty result instead of throwing.
        if (str == null) {
            return "";
        }
        return toHex(md5().digest(str.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A missing or unreadable file throws IOException to the caller, unlike getUnzipFilesMD5,
     * which turns errors into "".
     */
    public static String getFileMD5(String path) throws IOException {
        MessageDigest digest = md5();
        update(digest, new File(path));
        return toHex(digest.digest());
    }

    private static void listFiles(File dir, String prefix, List<String> out) {
        // listFiles returns null for a missing path or a plain file, which ends the recursion
        // there. Directories contribute only their files, so an empty subdirectory does not change
        // the digest.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Names are built with "/" separators relative to the root, such as "js/main.js".
                // The digest therefore depends on the layout but not on where the root directory
                // sits.
                listFiles(file, prefix + file.getName() + "/", out);
            } else {
                out.add(prefix + file.getName());
            }
        }
    }

    /**
     * 目录下全部文件（按相对路径排序，路径和内容都计入）的一个md5；目录不存在或没有文件时为 ""
     */
    public static String getUnzipFilesMD5(String dirPath) {
        List<String> names = new ArrayList<>();
        listFiles(new File(dirPath), "", names);
        if (names.isEmpty()) {
            return "";
        }
        // File.listFiles gives no guaranteed order, so sorting is what makes the same content
        // always produce the same digest.
        Collections.sort(names);
        MessageDigest digest = md5();
        try {
            for (String name : names) {
                // Hashing each name as well as its bytes means that renaming or moving a file
                // changes the result even when its contents are unchanged.
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                update(digest, new File(dirPath, name));
            }
        } catch (IOException e) {
            TLog.e("FuncUtils", "getUnzipFilesMD5 " + e);
            return "";
        }
        return toHex(digest.digest());
    }

    /** 解压 zipPath 到 outDir；不是zip包时抛出异常 */
    public static void UnZipFolder(String zipPath, String outDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entries are written in archive order; a later entry with the same path
                // overwrites the earlier file.
                File target = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created because an archive may list a file without a
                // separate directory entry for its folder.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    write(in, target);
                }
            }
        }
    }

    private static void write(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies until read reports the end of the stream; neither stream is closed here, which is
     * left to the caller.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    /** 删除文件或整个目录 */
    public static void clearFiles(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // Children are deleted depth-first before the directory itself, since File.delete fails on
        // a non-empty directory. For a plain file listFiles is null and the file is deleted
        // directly; no result is reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copyFile(String srcPath, String destPath) throws IOException {
        File dest = new File(destPath);
        // The destination's parent directories are created first, and an existing destination file
        // is overwritten.
        dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(srcPath)) {
            write(in, dest);
        }
    }

    public static String getAssetesFileName() {
        return ASSETS_PACKAGE_NAME;
    }

    /** 把 assets 里的 fileName 复制到 destDir；没有该文件时返回 false */
    public static boolean copyAssetesFiles2SD(Context context, String fileName, String destDir) {
        // The asset keeps its name in destDir, so nb_package.zip lands at destDir/nb_package.zip.
        // A missing asset makes open throw, which yields false.
        try (InputStream in = context.getAssets().open(fileName)) {
            File dir = new File(destDir);
            dir.mkdirs();
            write(in, new File(dir, fileName));
            return true;
        } catch (IOException e) {
            TLog.e("FuncUtils", "copyAssetesFiles2SD " + e);
            return false;
        }
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller shares this one private preferences file; the example reads
        // PREF_NB_NEW_VERSION from it.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** url 的查询参数组成的 JSONObject；没有查询参数时返回 null */
    public static JSONObject parseUrlData(String url) {
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return null;
        }
        Set<String> names = uri.getQueryParameterNames();
        if (names.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            for (String name : names) {
                // For a repeated name, getQueryParameter returns only the first value, so later
                // values are dropped.
                json.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
