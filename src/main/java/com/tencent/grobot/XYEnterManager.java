/*
 * A Unity game calls this static entry point to open, preload and close the SDK main view, and to
 * pass voice and URL events to and from native code through JNIManager. showMainView posts to the
 * main thread. There initApplication loads the parameters into GRobotApplication and gives
 * NBLoader a PackManager. Then showNBView either launches GRobotActivity or sets up EnterManager
 * and shows the view, and focus highlights are turned off. State lives in static fields
 * (mActivity, extPack, mCallback), and mActivity falls back to UnityPlayer.currentActivity.
 * closeMainView posts the teardown steps in a fixed order.
 */
package com.tencent.grobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.grobot.common.Debug;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.TLog;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.grobot.nb.pack.PackManager;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nbsdk.EnterManager;
import com.tencent.up.nbsdk.IEnterManager;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class XYEnterManager {

    /**
     * Created lazily by the synchronized getInstance. Every other member is static, so the
     * instance holds no state of its own.
     */
    public static volatile XYEnterManager sInstance;
    /**
     * The host activity used by every path. setActivity sets it, and showMainView and preLoad fill
     * it from UnityPlayer.currentActivity when it is null.
     */
    public static Activity mActivity;

    public static final String CHAT_VIEW_TAG = "XIAOYUE_CHAT_VIEW_TAG";
    public final static String TAG = "XYEnterManager";
    /**
     * Built anew each time showNBView takes the in-process branch. The lifecycle and permission
     * forwards below do nothing while it is null.
     */
    public static XYExtendPackages extPack;

    public static synchronized XYEnterManager getInstance() {
        if (sInstance == null) {
            sInstance = new XYEnterManager();
        }
        return sInstance;
    }

    /**
     * Registered with EnterManager in showNBView. Native-action URLs go to urlCallback, and
     * reportEvent is ignored.
     */
    public static IEnterManager iEnterManager = new IEnterManager() {
        @Override
        public void callNativeAction(String url) {
            urlCallback(url);
        }

        @Override
        public void reportEvent(String key, String extra) {
        }
    };

    public static void onStartRecord() {
        TLog.d(TAG, "onStartRecord");
        JNIManager.getsInstance().startRecord();
    }


    public static void onStopRecord(int isSwipe) {
        JNIManager.getsInstance().stopRecord(isSwipe);
    }

    public static void playVoice(String voicePath) {
        JNIManager.getsInstance().playVoice(voicePath);
    }

    public static void stopVoice() {
        JNIManager.getsInstance().stopVoice();
    }

    /**
     * The result reaches a VoiceService only if GRobotManager has one registered under that
     * class's simple name; otherwise it is only logged.
     */
    public static void OnSpeechToText(String text, int resultCode) {
        TLog.d("Voice_SDK", "onSpeechToText completeCode:" + resultCode + ",result:" + text);
        VoiceService voiceService = (VoiceService) GRobotManager.getInstance()
            .getServices(VoiceService.class.getSimpleName());
        // 如果配置了G语音SDK
        if (voiceService != null) {
            voiceService.onSpeechToText(resultCode, text);
        }
    }

    /**
     * Reflection keeps the voice engine optional. If its class is absent, Class.forName throws,
     * and the catch only logs. getInstance is static, so it is invoked with a null receiver, and
     * then init(Context, Activity) is called on the result.
     */
    @SuppressWarnings("unchecked")
    public static void gVoiceInitInvoke(Context ctx, Activity activity) {
        try {
            Class engineClass = Class.forName("com.tencent.gcloud.voice.GCloudVoiceEngine");
            Object engineObj = null;
            Method getInstanceMethod;
            if (engineClass != null) {
                getInstanceMethod = engineClass.getDeclaredMethod("getInstance");
                if (getInstanceMethod != null) {
                    engineObj = getInstanceMethod.invoke(null);
                    Method initMethod = engineClass.getDeclaredMethod("init", Context.class, Activity.class);
                    if (initMethod != null) {
                        initMethod.invoke(engineObj, ctx, activity);
                    }
                }
            }
        } catch (Exception e) {
            TLog.e("grobot_java", "gVoiceInitInvoke 失败");
        }
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
        // The root view's focus highlight is turned off before the activity is handed to
        // EnterManager.
        setRootViewDefaultFocusHighlight(activity);
        EnterManager.setActivity(activity);
    }


    public interface IURLCallback {
        void onUrlCallback(String url);
    }

    public static IURLCallback mCallback;

    public static void setURLCallback(IURLCallback callback) {
        mCallback = callback;
    }

    /**
     * The Java listener, if set, runs at once on the caller's thread. The native urlCallback is
     * always posted to the main thread afterward.
     */
    public static void urlCallback(String url) {
        if (mCallback != null) {
            mCallback.onUrlCallback(url);
        }
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                JNIManager.getsInstance().urlCallback(url);
            }
        });
    }

    public static void initApplication(String parms) {
        // Nothing happens for an empty string or the literal text "null". init must run first
        // because getGameParam is read right after it.
        if (!TextUtils.isEmpty(parms) && !"null".equals(parms)) {
            GRobotApplication.getInstance().init(mActivity, parms);
            final String gameId = GRobotApplication.getInstance().getGameParam().gameId;
            String openId = GRobotApplication.getInstance().getGameParam().openid;
            NBLoader.getInstance(mActivity).setUpdateManagerDelegate(new PackManager(
                gameId, openId, (GRobotApplication.getInstance().getGameParam().debug == 1)));

            // The voice engine is set up only after the game parameters are loaded.
            gVoiceInitInvoke(mActivity.getApplicationContext(), mActivity);
        }
    }

    public static void showNBView(Activity activity) {

        // If the newActivity flag or its debug override is on, and the caller is not already a
        // GRobotActivity, a GRobotActivity is started from mActivity instead of showing the view
        // here.
        if (!(activity instanceof GRobotActivity)
                && (GRobotApplication.getInstance().getGameParam().newActivity || Debug.isNewActivityDebug())) {
            Intent i = new Intent(mActivity,GRobotActivity.class);
            mActivity.startActivity(i);

        } else {
            try {
                TLog.e("grobot_java", "initApplication");
                GRobotApplication.getInstance().setCurrContext(activity);
                ParamManager.setIsDebug(GRobotApplication.getInstance().getGameParam().debugNB || Debug.isNBDebug());
                ParamManager.setIsLocalDebug(GRobotApplication.getInstance().getGameParam().debugLocal || Debug.isLocalDebug());
                ParamManager.setLogEnable(Debug.isLog());
                if (activity != null) {
                    EnterManager.setActivity(activity);
                }
                // The extension list is rebuilt on each show, so extPack always refers to the
                // latest package.
                List<HippyAPIProvider> packages = new ArrayList<>();
                extPack = new XYExtendPackages();
                packages.add(extPack);
                EnterManager.setExtPackages(packages);
                EnterManager.setMuduleName("GRobotSDK");
                EnterManager.setIEnterManager(iEnterManager);

                final String gameId = GRobotApplication.getInstance().getGameParam().gameId;
                String openId = GRobotApplication.getInstance().getGameParam().openid;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gameId", gameId);
                jsonObject.put("openId", openId);
                jsonObject.put("appKey", "YOUR_APP_KEY");

                // debug == 1 selects the test server. The endpoint path is the same one preLoad
                // uses.
                String serverAdress = (GRobotApplication.getInstance().getGameParam().debug == 1) ? "https://test-api.example" : "https://api.example";
                EnterManager.showMainView(serverAdress + "/native/pack/url", jsonObject.toString(), "2");

                FuncUtils.hideVirtualNavigation(mActivity);

                onGRobotShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 打开晓月
     */
    public static void showMainView(final String parms) {
        // Setup runs later on the main thread, so this method returns before the view exists.
        mActivity = mActivity == null ? UnityPlayer.currentActivity : mActivity;
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                initApplication(parms);
                showNBView(mActivity);
                setActivityFocusHighlight();
            }
        });
    }


    /**
     * Quietly returns unless params is JSON with a non-empty gameId and openId. Unlike
     * showMainView, it runs on the caller's thread. setForced(false) is applied to this
     * PackManager before it is installed.
     */
    public static void preLoad(String params) {
        if (TextUtils.isEmpty(params))
            return;
        try {
            JSONObject json = new JSONObject(params);
            String gameId = json.optString("gameId");
            if (TextUtils.isEmpty(gameId))
                return;
            String openId = json.optString("openId");
            if (TextUtils.isEmpty(openId))
                return;
            boolean isDebug = json.optBoolean("debug", false);
            mActivity = mActivity == null ? UnityPlayer.currentActivity : mActivity;
            GRobotApplication.getInstance().setRootContext(mActivity);
            NBLoader loader = NBLoader.getInstance(mActivity);
            PackManager packManager = new PackManager(gameId, openId, isDebug);
            packManager.setForced(false);
            loader.setUpdateManagerDelegate(packManager);
            EnterManager.setMuduleName("GRobotSDK");

            // json请求数据组装
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gameId", gameId);
            jsonObject.put("openId", openId);
            jsonObject.put("appKey", "YOUR_APP_KEY");
            String serverAdress = isDebug ? "https://test-api.example" : "https://api.example";
            EnterManager.preloadPackageByUrl(serverAdress + "/native/pack/url", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when mActivity's decor view holds a view tagged "NB_VIEW_TAG"; false when
     * mActivity is null.
     */
    public static boolean isShowMainView() {
        if (mActivity != null) {
            View view = mActivity.getWindow().getDecorView()
                .findViewWithTag("NB_VIEW_TAG");
            if (view != null)
                return true;
        }
        return false;
    }

    public static void closeMainView() {
        HandlerUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A GRobotActivity context is finished, and the current context is cleared. The
                // main view is then closed, native code is told, the keyboard and its listener are
                // released, and GRobotManager is destroyed.
                if (GRobotApplication.getInstance().getCurrContext() != null) {
                    Context context = GRobotApplication.getInstance().getCurrContext();
                    if (context != null) {
                        if (context instanceof GRobotActivity) {
                            ((GRobotActivity) context).finish();
                        }
                        GRobotApplication.getInstance().setCurrContext(null);
                    }
                }
                EnterManager.closeMainView();
                onGRobotClose();
                FuncUtils.hideSoftkeyboard();
                NativeManager.getInstance().releaseKeyBoardListener();
                GRobotManager.onDestroy();

            }
        });

    }

    public static void onGRobotShow() {
        JNIManager.getsInstance().onGRobotShow();
    }

    public static void onGRobotClose() {
        JNIManager.getsInstance().onGRobotClose();

    }

    public static void onResume() {
        if(extPack != null){
            extPack.onResume();
        }
    }

    public static void onPause() {
        if(extPack != null){
            extPack.onPause();
        }
    }
    /**
     * GRobotApplication keeps only a weak reference, so this context can still be collected.
     */
    public static void setViewContext(Context c) {
        EnterManager.setViewContext(c);
        GRobotApplication.getInstance().viewContextPtr = new WeakReference<Context>(c);
    }
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        if(extPack != null) {
            extPack.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //设置Activity根布局view默认style
    public static void setRootViewDefaultFocusHighlight(Activity act) {
        if (act == null) {
            return;
        }
        ViewGroup viewGroup = act.findViewById(android.R.id.content);
        View rootView = viewGroup.getChildAt(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            rootView.setDefaultFocusHighlightEnabled(false);
        }
    }

    //设置Activity根布局下的view focus style
    public static void setActivityFocusHighlight() {
        setFocusHighlight(mActivity.getWindow().getDecorView());
    }
    /**
     * Walks the view tree depth-first and turns off the default focus highlight on every group and
     * leaf on API 26 and above.
     */
    public static void setFocusHighlight(View view){
        if(view instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                vg.setDefaultFocusHighlightEnabled(false);
            }
            for(int i = 0; i < vg.getChildCount(); i++){
                View child = vg.getChildAt(i);
                if(child instanceof  ViewGroup) {
                    setFocusHighlight(child);
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        child.setDefaultFocusHighlightEnabled(false);
                    }
                }
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                view.setDefaultFocusHighlightEnabled(false);
            }
        }
    }


}
