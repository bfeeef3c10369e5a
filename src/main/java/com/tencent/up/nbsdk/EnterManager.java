/*
 * Static entry point that loads an NB package through NBLoader and, on request, shows it as a
 * Hippy root view added over the host Activity's content. showMainView and preloadPackageByUrl
 * both go through prepare, which initialises NBApplication, records the protocol URL and installs
 * an UpdateManager delegate once. Only showMainView's listener posts startEngine to the main
 * thread after a successful load. closeMainView clears mShowRequested so a late load result shows
 * nothing, and removeEngine detaches and destroys whatever engine mEngine holds.
 */
package com.tencent.up.nbsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.ILoadListener;
import com.tencent.up.nb.INBListener;
import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.image.DrawableTarget;
import com.tencent.up.nb.modules.JsCommonModule;
import com.tencent.up.nb.update.UpdateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * NB层入口：加载NB包，在宿主Activity上显示和关闭Hippy页面
 */
public class EnterManager {
    public static final String NB_VIEW_TAG = "NB_VIEW_TAG";
    public static final String TAG = "EnterManager";

    /**
     * Used both as the load context in prepare and as the host whose content receives the Hippy
     * root.
     */
    public static Activity mActivity;
    public static Context mViewContext;
    /**
     * Extra module providers, added after CORE_PACKAGE each time an engine is built.
     */
    public static List<HippyAPIProvider> mExtPackages = new ArrayList<>();
    /** 正在显示的引擎，未显示时为 null */
    public static HippyEngine mEngine;
    /** showMainView 之后、closeMainView 之前为 true；关闭后到达的加载结果不再显示页面 */
    public static boolean mShowRequested = false;
    /**
     * startEngine creates views, so load results are posted through this main-looper handler
     * instead of running on the calling thread.
     */
    public static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** NB层自己的模块 */
    public static final HippyAPIProvider CORE_PACKAGE = new HippyAPIProvider() {
        @Override
        public List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context) {
            // Each engine gets a new JsCommonModule bound to that engine's own context.
            return Collections.<HippyNativeModuleBase>singletonList(new JsCommonModule(context));
        }
    };

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static void setViewContext(Context context) {
        mViewContext = context;
    }

    public static void setExtPackages(List<HippyAPIProvider> packages) {
        // Null becomes an empty list so startEngine can call addAll without a check.
        mExtPackages = packages == null ? new ArrayList<HippyAPIProvider>() : packages;
    }

    public static void setMuduleName(String moduleName) {
        ParamManager.setModuleName(moduleName);
    }

    /**
     * Forwards the package's native-action calls and event reports from NBLoader to the host's
     * IEnterManager.
     */
    public static void setIEnterManager(final IEnterManager enterManager) {
        NBLoader.setINBListener(new INBListener() {
            @Override
            public void callNativeAction(String parameters) {
                enterManager.callNativeAction(parameters);
            }

            @Override
            public void reportEventLog(String subType, String datas) {
                enterManager.reportEvent(subType, datas);
            }
        });
    }

    private static NBLoader prepare(String url, String params) {
        // Uses the application when no activity has been set.
        Context context = mActivity != null ? mActivity : NBApplication.self();
        NBApplication.getInstance().init(context, params);
        ParamManager.setNBProtocolUrl(url);
        NBLoader loader = NBLoader.getInstance(context);
        // The delegate is set only once per loader, so repeated calls keep the first
        // UpdateManager.
        if (!loader.hasUpdateManagerDelegate()) {
            loader.setUpdateManagerDelegate(UpdateManager.getInstance(context));
        }
        return loader;
    }

    /** 加载结果回调；show 为 true 时加载成功后显示页面 */
    private static ILoadListener loadListener(final boolean show) {
        return new ILoadListener() {
            @Override
            public void onDownloadResult(boolean success) {
                TLog.d(TAG, "download result " + success);
            }

            @Override
            public void onLoadResult(boolean success, boolean isNew) {
                TLog.d(TAG, "load result " + success);
                // Preloads pass show = false and never display anything; a failed load shows
                // nothing in either case.
                if (success && show) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startEngine();
                        }
                    });
                }
            }
        };
    }

    /** 只加载（下载）NB包，不显示 */
    public static void preloadPackageByUrl(String url, String params) {
        prepare(url, params).loadByRequestUrl(url, loadListener(false));
    }

    /** 加载NB包，成功后在Activity上显示Hippy页面 */
    public static void showMainView(String url, String params, String type) {
        TLog.d(TAG, "showMainView type " + type);
        // Set before loading so the posted startEngine sees it; closeMainView can clear it again
        // before the load finishes.
        mShowRequested = true;
        prepare(url, params).loadByRequestUrl(url, loadListener(true));
    }

    private static void startEngine() {
        Activity activity = mActivity;
        // Gives up if no activity is set or if the page was closed after it was requested.
        if (activity == null || !mShowRequested) {
            return;
        }
        // Any engine already showing is removed first, so two NB roots are never stacked.
        removeEngine();
        List<HippyAPIProvider> providers = new ArrayList<>();
        providers.add(CORE_PACKAGE);
        providers.addAll(mExtPackages);
        // When mViewContext is set, it is used instead of the activity as the engine's context.
        Context context = mViewContext != null ? mViewContext : activity;
        HippyEngine engine = new HippyEngine(context, providers, new DrawableTarget());
        String filePath = NBLoader.getInstance(activity).getNBInfo().filePath;
        // A package without a loadable bundle destroys the new engine; mEngine stays null because
        // removeEngine already cleared it.
        if (!engine.loadModule(filePath, ParamManager.getModuleName())) {
            TLog.e(TAG, "no bundle in " + filePath);
            engine.destroyEngine();
            return;
        }
        mEngine = engine;
        View rootView = engine.getRootView();
        rootView.setTag(NB_VIEW_TAG);
        activity.addContentView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Marks the NB layer as in the foreground while the page shows; closeMainView sets it back
        // to background.
        NBApplication.getInstance().setBackground(false);
    }

    public static void closeMainView() {
        mShowRequested = false;
        removeEngine();
        NBApplication.getInstance().setBackground(true);
    }

    /** 取下正在显示的页面并销毁其引擎 */
    private static void removeEngine() {
        HippyEngine engine = mEngine;
        // mEngine is cleared before the engine is destroyed, so a second call finds nothing and
        // does nothing.
        mEngine = null;
        if (engine != null) {
            View rootView = engine.getRootView();
            // The root is detached only when its parent is a ViewGroup.
            if (rootView != null && rootView.getParent() instanceof ViewGroup) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            engine.destroyEngine();
        }
    }
}
