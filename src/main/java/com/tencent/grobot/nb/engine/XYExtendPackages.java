/*
 * Supplies the engine's native modules and keeps the permission and voice modules so that activity
 * callbacks can reach them. getNativeModules builds fresh modules on each call and overwrites both
 * fields, so lifecycle and permission results go to the modules from the latest call. Before the
 * first call, the forwarding methods do nothing.
 */
package com.tencent.grobot.nb.engine;

import com.tencent.grobot.nb.modules.XYPermissionModule;
import com.tencent.grobot.nb.modules.XYStoreModule;
import com.tencent.grobot.nb.modules.XYVoiceModule;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 晓月的Hippy模块：权限、消息存储、语音；把Activity的生命周期和权限结果交给对应模块
 */
public class XYExtendPackages implements HippyAPIProvider {
    public XYPermissionModule permissionModule;
    public XYVoiceModule voiceModule;

    @Override
    public List<HippyNativeModuleBase> getNativeModules(HippyEngineContext context) {
        permissionModule = new XYPermissionModule(context);
        voiceModule = new XYVoiceModule(context);
        List<HippyNativeModuleBase> modules = new ArrayList<>();
        modules.add(permissionModule);
        // The store module is not kept in a field, so it receives no lifecycle or permission
        // forwarding.
        modules.add(new XYStoreModule(context));
        modules.add(voiceModule);
        return modules;
    }

    public void onResume() {
        if (voiceModule != null) {
            voiceModule.onResume();
        }
    }

    public void onPause() {
        if (voiceModule != null) {
            voiceModule.onPause();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionModule != null) {
            permissionModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
