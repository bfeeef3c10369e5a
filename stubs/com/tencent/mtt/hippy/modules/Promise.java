// Stand-in for the Hippy engine's promise: how a native module answers a JS call.
package com.tencent.mtt.hippy.modules;

public interface Promise {
    void resolve(Object value);

    void reject(Object error);
}
