// Stand-in for the Hippy engine's provider interface: a package of native modules given to the engine.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.List;

public interface HippyAPIProvider {
    List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context);
}
