/*
 * Host-side callbacks that receive the package's native action requests and its event reports.
 */
package com.tencent.up.nbsdk;

/**
 * 宿主实现的回调：JS包的自定义调用和上报都经由它交给宿主
 */
public interface IEnterManager {
    void callNativeAction(String url);

    void reportEvent(String key, String extra);
}
