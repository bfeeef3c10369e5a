// Stand-in for the Hippy engine's base of native modules.
package com.tencent.mtt.hippy.modules.nativemodules;

import com.tencent.mtt.hippy.HippyEngineContext;

public class HippyNativeModuleBase {
    public final HippyEngineContext mContext;

    public HippyNativeModuleBase(HippyEngineContext context) {
        this.mContext = context;
    }
}
