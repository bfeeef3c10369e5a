/*
 * Exposes Android runtime-permission checks and requests to Hippy script code as promise-returning
 * methods. checkState, getPermission and getAllPermission only read grant state. requestPermission
 * and setPermission ask the system through the Activity returned by GRobotApplication.self(), then
 * park the promise in requestCache (request code 100) or promiseCache (PERMISSION_CODE) until
 * onRequestPermissionsResult receives the matching result. String type arguments are parsed and
 * looked up in systemPermissions, so getPermission and setPermission only know the keys registered
 * in the constructor. State encodings differ: checkState and requestPermission use 1 for granted,
 * while getPermission, getAllPermission and setPermission use 0 for granted.
 */
package com.tencent.grobot.nb.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@HippyNativeModule(name = XYPermissionModule.CLASSNAME)
public class XYPermissionModule extends HippyNativeModuleBase {

    /**
     * Request code passed to requestPermissions by setPermission. onRequestPermissionsResult answers
     * setPermission promises only for results that carry this code.
     */
    public static final int PERMISSION_CODE = 1001;

    public static final String CLASSNAME = "XYPermissionModule";

    /**
     * Pending setPermission promises, keyed by permission string and held weakly. A promise that
     * is collected before its result arrives is skipped.
     */
    public final Map<String, WeakReference<Promise>> promiseCache = new HashMap<>();

    /**
     * Pending requestPermission promises, keyed by permission string. They are answered with 1 or 0
     * by the result of request code 100.
     */
    public final Map<String, Promise> requestCache = new HashMap<>();

    /**
     * Maps the numeric type accepted by getPermission and setPermission to a manifest permission:
     * 0 is RECORD_AUDIO, 1 is WRITE_EXTERNAL_STORAGE and 2 is INTERNET. Any other key yields null,
     * which both methods reject as an invalid type.
     */
    public final SparseArray<String> systemPermissions = new SparseArray<>(26);


    public XYPermissionModule(HippyEngineContext context) {
        super(context);
        systemPermissions.put(0, Manifest.permission.RECORD_AUDIO);
        systemPermissions.put(1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        systemPermissions.put(2, Manifest.permission.INTERNET);
    }


    /**
     * 检查麦克风权限是否生效
     */
    public int checkMicrophoneAuth() {
        /*权限状态：1-已打开 0-未打开 2-未知*/
        int authStatus;
        Context context = GRobotApplication.self();
        // Runtime permissions exist only from API 23, so below that level the result is 2 rather
        // than 1 or 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                authStatus = 1;
            } else {
                authStatus = 0;
            }
        } else {
            authStatus = 2;
        }
        return authStatus;
    }


    /**
     * 检查图片权限是否生效
     */
    public int checkPhotoAuth() {
        /*权限状态：1-已打开 0-未打开 2-未知*/
        int authStatus;
        Context context = GRobotApplication.self();
        // Same logic as checkMicrophoneAuth but for WRITE_EXTERNAL_STORAGE: 1 is granted, 0 is
        // denied and 2 is below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                authStatus = 1;
            } else {
                authStatus = 0;
            }
        } else {
            authStatus = 2;
        }
        return authStatus;
    }


    @HippyMethod(name = "checkState")
    public void checkState(int type, Promise promise) {
        // Only type 1 selects the photo check, and every other value, including 0 and 2, falls
        // through to the microphone check. For example, checkState(1) resolves with
        // checkPhotoAuth() and checkState(7) with checkMicrophoneAuth().
        if (type != 1) {
            promise.resolve(checkMicrophoneAuth());
        } else {
            promise.resolve(checkPhotoAuth());
        }
    }


    /**
     * 获取app申请的全部权限及其状态
     */
    @HippyMethod(name = "getAllPermission")
    public void getAllPermission(Promise promise) {
        HippyMap hippyMap = new HippyMap();
        Context context = GRobotApplication.self();
        // A null context rejects with code 1 before any package lookup.
        if (context == null) {
            hippyMap.pushInt("code", 1);
            hippyMap.pushString("msg", "Context is null.");
            promise.reject(hippyMap);
        } else {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            try {
                // GET_PERMISSIONS fills requestedPermissions and, from API 16, the parallel
                // requestedPermissionsFlags array. The loop reads both arrays with the same index.
                packageInfo = context.getPackageManager().getPackageInfo(packageName,
                        PackageManager.GET_PERMISSIONS);
                HippyMap permissionData = new HippyMap();
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        int value;
                        // Inverts the flag into this method's encoding:
                        // REQUESTED_PERMISSION_GRANTED set gives 0 and clear gives 1. A denied
                        // RECORD_AUDIO therefore appears as "android.permission.RECORD_AUDIO"
                        // mapped to 1.
                        if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            value = 0;
                        } else {
                            value = 1;
                        }
                        permissionData.pushInt(packageInfo.requestedPermissions[i], value);
                    } else {
                        // Below API 16 the flags array is not read, so each permission is reported
                        // as 0, the granted value.
                        permissionData.pushInt(packageInfo.requestedPermissions[i], 0);
                    }
                }
                // The resolved map has the shape {code: 0, permission: {name: state, ...}}, while
                // failures reject with code 1 and a msg.
                hippyMap.pushInt("code", 0);
                hippyMap.pushMap("permission", permissionData);
                promise.resolve(hippyMap);
            } catch (PackageManager.NameNotFoundException e) {
                // getPackageInfo throws when the package name is not found, and the promise then
                // rejects with code 1 naming the package.
                hippyMap.pushInt("code", 1);
                hippyMap.pushString("msg", "no app info, package=" + packageName);
                promise.reject(hippyMap);
            }
        }
    }


    /**
     * 获取单个权限
     */
    @HippyMethod(name = "getPermission")
    public void getPermission(String type, Promise promise) {
        HippyMap hippyMap = new HippyMap();
        Context context = GRobotApplication.self();
        if (context == null) {
            hippyMap.pushInt("code", 1);
            hippyMap.pushString("msg", "Context is null.");
            promise.reject(hippyMap);
        } else {
            try {
                // type arrives as a string. "1" parses to 1 and maps to WRITE_EXTERNAL_STORAGE,
                // while "abc" throws NumberFormatException and lands in the catch below.
                int typeInt = Integer.parseInt(type);
                String permissionStr = systemPermissions.get(typeInt);
                // Keys missing from systemPermissions return null, which isEmpty treats as empty,
                // so "5" rejects with the same invalid-type message as a non-number.
                if (TextUtils.isEmpty(permissionStr)) {
                    hippyMap.pushInt("code", 1);
                    hippyMap.pushString("msg", "type is invalid, type=" + type);
                    promise.reject(hippyMap);
                } else {
                    boolean permissionResult = ContextCompat.checkSelfPermission(context,
                            permissionStr) == PackageManager.PERMISSION_GRANTED;
                    hippyMap.pushInt("code", 0);
                    // permission_state is 0 when granted and 1 when not. Unlike checkState, no
                    // API-level check is made here.
                    hippyMap.pushInt("permission_state", permissionResult ? 0 : 1);
                    promise.resolve(hippyMap);
                }
            } catch (NumberFormatException e) {
                hippyMap.pushInt("code", 1);
                hippyMap.pushString("msg", "type is invalid, type=" + type);
                promise.reject(hippyMap);
            }
        }
    }


    /**
     * Answers a cached setPermission promise, or with request code 100 a requestPermission promise.
     * Only single-permission results are matched. A promise that has already been collected gets no
     * answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both branches need exactly one permission and one result. A multi-permission result with
        // either code answers nothing.
        if (requestCode == PERMISSION_CODE && permissions.length == 1 && grantResults.length == 1) {
            HippyMap hippyMap = new HippyMap();
            // Lookup uses the permission string sent to requestPermissions. A second setPermission
            // for the same permission therefore replaces the first one's promise before the result
            // arrives.
            WeakReference<Promise> promiseWeakReference = promiseCache.get(permissions[0]);
            if (promiseWeakReference != null && promiseWeakReference.get() != null) {
                Promise promise = promiseWeakReference.get();
                // A grant resolves {code: 0, permission_state: 0}. A denial rejects with code 1
                // instead of resolving with a non-zero state.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hippyMap.pushInt("code", 0);
                    hippyMap.pushInt("permission_state", 0);
                    promise.resolve(hippyMap);
                } else {
                    hippyMap.pushInt("code", 1);
                    hippyMap.pushString("msg", "setPermission failed");
                    promise.reject(hippyMap);
                }
            }
        } else if (requestCode == 100 && permissions.length == 1 && grantResults.length == 1) {
            // remove reads and clears the entry in one step, so each requestPermission promise is
            // answered at most once.
            Promise promise = requestCache.remove(permissions[0]);
            if (promise != null) {
                // Resolves 1 for granted and 0 for denied, matching checkState's encoding.
                promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
        }
    }


    /**
     * 打开app设置权限页面
     */
    @HippyMethod(name = "openSetting")
    public void openSetting() {
        // Takes no promise, so script gets no result. With a null context nothing happens.
        Context context = GRobotApplication.self();
        if (context != null) {
            Intent intent = new Intent();
            String packageStr = context.getPackageName();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A package-scheme URI built from this app's package name makes the settings screen
            // open on this app's details page.
            Uri uri = Uri.fromParts("package", packageStr, null);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }


    /**
     * 请求麦克风调用权限
     */
    public void requestMicrophoneAuth(Promise promise) {
        Context context = GRobotApplication.self();
        // A request needs API 23 and an Activity from GRobotApplication.self(). Otherwise the
        // promise resolves 0 at once, the same value as a denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
            Activity activity = (Activity) context;
            // Answered by onRequestPermissionsResult with the user's choice.
            requestCache.put(Manifest.permission.RECORD_AUDIO, promise);
            // The request is posted to the main thread. The promise has already been stored, so
            // its entry exists before any result can be delivered.
            HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                }
            });
        } else {
            promise.resolve(0);
        }
    }


    /**
     * 请求图片调用权限
     */
    public void requestPhotoAuth(Promise promise) {
        Context context = GRobotApplication.self();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof Activity) {
            Activity activity = (Activity) context;
            // Stored under WRITE_EXTERNAL_STORAGE, so a pending microphone request and a pending
            // photo request can wait side by side. A second request for the same permission
            // replaces the earlier promise.
            requestCache.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, promise);
            HandlerUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                }
            });
        } else {
            promise.resolve(0);
        }
    }


    /**
     * 请求麦克风或图片权限
     */
    @HippyMethod(name = "requestPermission")
    public void requestPermission(int type, Promise promise) {
        // As in checkState, only type 1 means photo, and any other value requests the microphone.
        if (type != 1) {
            requestMicrophoneAuth(promise);
        } else {
            requestPhotoAuth(promise);
        }
    }


    /**
     * 设置单个权限
     */
    @HippyMethod(name = "setPermission")
    public void setPermission(String type, Promise promise) {
        HippyMap hippyMap = new HippyMap();
        Context context = GRobotApplication.self();
        if (context == null) {
            hippyMap.pushInt("code", 1);
            hippyMap.pushString("msg", "Context is null.");
            promise.reject(hippyMap);
        } else {
            try {
                // Parsed as in getPermission: non-numbers and unregistered keys reject with code
                // 1.
                int typeInt = Integer.parseInt(type);
                String permissionStr = systemPermissions.get(typeInt);
                if (TextUtils.isEmpty(permissionStr)) {
                    hippyMap.pushInt("code", 1);
                    hippyMap.pushString("msg", "type is invalid, type=" + type);
                    promise.reject(hippyMap);
                } else {
                    boolean permissionResult = ContextCompat.checkSelfPermission(context,
                            permissionStr) == PackageManager.PERMISSION_GRANTED;
                    // Only a missing grant leads to a system request. An already granted
                    // permission resolves {code: 0, permission_state: 0} in the else below.
                    if (!permissionResult) {
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            // On API 23 and up the promise is left pending in promiseCache for
                            // onRequestPermissionsResult. Below 23 it resolves as granted
                            // immediately.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Called on the current thread, unlike requestMicrophoneAuth,
                                // which posts to the main handler.
                                activity.requestPermissions(new String[]{permissionStr}, PERMISSION_CODE);
                                promiseCache.put(permissionStr, new WeakReference<>(promise));
                            } else {
                                hippyMap.pushInt("code", 0);
                                hippyMap.pushInt("permission_state", 0);
                                promise.resolve(hippyMap);
                            }
                        } else {
                            hippyMap.pushInt("code", 0);
                            // -1 marks that no Activity was available to ask, which is distinct
                            // from the granted value 0.
                            hippyMap.pushInt("permission_state", -1);
                            promise.resolve(hippyMap);
                        }
                    } else {
                        hippyMap.pushInt("code", 0);
                        hippyMap.pushInt("permission_state", 0);
                        promise.resolve(hippyMap);
                    }
                }
            } catch (NumberFormatException e) {
                hippyMap.pushInt("code", 1);
                hippyMap.pushString("msg", "type is invalid, type=" + type);
                promise.reject(hippyMap);
            }
        }

    }


}
