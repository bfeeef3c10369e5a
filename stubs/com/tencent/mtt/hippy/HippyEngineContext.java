// Stand-in for the Hippy engine's context, which native modules are made with.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.HippyModuleManager;

public class HippyEngineContext {
    private final HippyModuleManager moduleManager = new HippyModuleManager();

    public HippyModuleManager getModuleManager() {
        return moduleManager;
    }
}
