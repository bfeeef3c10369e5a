// Stand-in for the Hippy engine's JS module that carries native events to the JS package.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface EventDispatcher {
    void receiveNativeEvent(String eventName, Object params);
}
