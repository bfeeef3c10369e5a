/*
 * A Hippy native module registered as "JsCommonModule" whose methods JavaScript can call. It
 * returns the app version and the parameter string through promises, forwards actions and event
 * reports to the listener obtained from NBLoader, and writes script log messages to TLog. Methods
 * that take a Promise resolve it once; the others return nothing to the script.
 */
package com.tencent.up.nb.modules;

import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.NBLoader;
import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.DeviceUtils;
import com.tencent.up.nb.common.TLog;

@HippyNativeModule(name = "JsCommonModule")
public class JsCommonModule extends HippyNativeModuleBase {

    /**
     * Matches the name given in the HippyNativeModule annotation.
     */
    public static final String CLASSNAME = "JsCommonModule";

    public JsCommonModule(HippyEngineContext context) {
        super(context);
    }

    /**
     * 获取应用当前版本号
     * @param promise
     */
    @HippyMethod(name = "getNativeVersion")
    public void getNativeVersion(Promise promise) {
        // A null promise is ignored, so nothing is resolved.
        if (promise != null) {
            promise.resolve(DeviceUtils.verName);
        }
    }

    /**
     * 自定义方法
     * @param action
     */
    @HippyMethod(name = "callNativeAction")
    public void callNativeAction(String action) {
        TLog.d("callNativeAction", action);
        // The action string is forwarded unchanged.
        NBLoader.getINBListener().callNativeAction(action);
    }

    @HippyMethod(name = "getParameters")
    public void getParameters(Promise promise) {
        if (promise == null) {
            return;
        }
        HippyMap result = new HippyMap();
        String allParam = ParamManager.getAllParam();
        // The whole parameter string from ParamManager is returned under the single key
        // "parameters".
        result.pushString("parameters", allParam);
        if (promise != null) {
            promise.resolve(result);
        }
        TLog.d("getParameters", "getParameters = " + result.toString());
    }

    /**
     * 通用上报数据
     * @param data
     */
    @HippyMethod(name = "reportLog")
    public void reportLog(HippyMap data) {
        if (data == null) {
            return;
        }

        // The "certificate" and "event" values are passed to reportEventLog just as they were read
        // from the map.
        String certificate = data.getString("certificate");
        String event = data.getString("event");
        NBLoader.getINBListener().reportEventLog(certificate, event);
    }

    /**
     * 日志打印
     * @param data
     */
    @HippyMethod(name = "log")
    public void log(HippyMap data) {
        // Logged under the tag "Weblog" so that script messages can be told apart from native
        // ones.
        String msg = data.getString("msg");
        TLog.d("Weblog", msg);
    }
}
