/*
 * Holds SDK service objects in a map keyed by simple class name; the constructor registers a
 * VoiceService under "VoiceService". getServices locks the instance and returns null for an
 * unknown name, while getInstance and onDestroy lock the class. onDestroy empties the map and
 * drops the singleton, so the next getInstance builds a fresh VoiceService.
 */
package com.tencent.grobot.core;

import com.tencent.grobot.voice.VoiceService;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK服务的注册表，按类的简单名查找
 */
public class GRobotManager {
    public static volatile GRobotManager sInstance;
    public final Map<String, Object> services = new HashMap<>();

    public GRobotManager() {
        services.put(VoiceService.class.getSimpleName(), new VoiceService());
    }

    public static synchronized GRobotManager getInstance() {
        if (sInstance == null) {
            sInstance = new GRobotManager();
        }
        return sInstance;
    }

    public synchronized Object getServices(String name) {
        return services.get(name);
    }

    /** 释放全部服务，下次 getInstance 重新创建 */
    public static synchronized void onDestroy() {
        if (sInstance != null) {
            sInstance.services.clear();
            sInstance = null;
        }
    }
}
