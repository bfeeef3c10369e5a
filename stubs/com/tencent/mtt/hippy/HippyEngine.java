// Stand-in for the Hippy engine. It has no JS runtime and no renderer: it reads the JS package's
// bundle from the package folder, makes the native modules of its providers and shows a plain
// root view. Its bridge (HippyBridge) does the JS package's part.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.hippy.adapter.image.HippyImageLoader;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.utils.ContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HippyEngine {
    /** The bundle a package folder must hold. */
    public static final String BUNDLE_NAME = "index.android.js";

    public final HippyEngineContext engineContext = new HippyEngineContext();
    public final Map<String, HippyNativeModuleBase> modules = new LinkedHashMap<>();
    public final HippyImageLoader imageLoader;
    public final HippyBridge bridge = new HippyBridge(this);
    public String moduleName;
    /** The package's script, once loadModule has read it. */
    public String bundle;
    private final Context context;
    private View rootView;

    public HippyEngine(Context context, List<HippyAPIProvider> providers, HippyImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        ContextHolder.initAppContext(context);
        for (HippyAPIProvider provider : providers) {
            for (HippyNativeModuleBase module : provider.getNativeModules(engineContext)) {
                HippyNativeModule annotation = module.getClass().getAnnotation(HippyNativeModule.class);
                modules.put(annotation.name(), module);
            }
        }
    }

    /** Reads the bundle of the package folder; false when the folder holds none. */
    public boolean loadModule(String bundleDir, String moduleName) {
        try {
            File bundleFile = new File(bundleDir, BUNDLE_NAME);
            bundle = new String(Files.readAllBytes(bundleFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        this.moduleName = moduleName;
        rootView = new FrameLayout(context);
        return true;
    }

    public View getRootView() {
        return rootView;
    }

    public void destroyEngine() {
        modules.clear();
        rootView = null;
        bundle = null;
    }
}
