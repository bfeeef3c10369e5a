/*
 * Extends the shared NBApplication singleton with the parameters the game passes as JSON.
 * getInstance replaces the stored instance with a GRobotApplication under the NBApplication class
 * lock. init parses the JSON into a fresh GameParam before handing on to the parent, and the
 * getters read that GameParam. viewContext prefers a weakly held page context and falls back to
 * self().
 */
package com.tencent.grobot;

import android.content.Context;

import com.tencent.up.nb.NBApplication;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * SDK的应用信息：NBApplication 加上游戏传入的参数。和 NBApplication 是同一个单例。
 */
public class GRobotApplication extends NBApplication {

    /** 游戏 showMainView 传入的参数 */
    public static class GameParam {
        public String gameId = "";
        public String openid = "";
        public int debug = 0;
        public boolean newActivity = false;
        public boolean debugNB = false;
        public boolean debugLocal = false;
    }

    public GameParam gameParam = new GameParam();
    public WeakReference<Context> viewContextPtr;

    public static GRobotApplication getInstance() {
        synchronized (NBApplication.class) {
            // A stored instance that is null or a plain NBApplication is replaced by a new object,
            // so state held by that earlier object is not kept.
            if (!(instance instanceof GRobotApplication)) {
                instance = new GRobotApplication();
            }
            return (GRobotApplication) instance;
        }
    }

    /**
     * 页面使用的 Context：setViewContext 设置的，没有时为 self()
     */
    public static Context viewContext() {
        Context context = null;
        if (instance instanceof GRobotApplication) {
            WeakReference<Context> ptr = ((GRobotApplication) instance).viewContextPtr;
            context = ptr == null ? null : ptr.get();
        }
        return context != null ? context : self();
    }

    @Override
    public void init(Context context, String parameters) {
        // The new GameParam is filled first and assigned only afterwards. If the JSON is
        // malformed, fields parsed before the failure keep their values and the rest stay at their
        // defaults. For example, {"gameId":"1"} gives gameId "1", openid "" and debug 0.
        GameParam param = new GameParam();
        try {
            JSONObject json = new JSONObject(parameters);
            param.gameId = json.optString("gameId");
            param.openid = json.optString("openId");
            param.debug = json.optInt("debug", 0);
            param.newActivity = json.optBoolean("newActivity", false);
            param.debugNB = json.optBoolean("debugNB", false);
            param.debugLocal = json.optBoolean("debugLocal", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gameParam = param;
        super.init(context, parameters);
    }

    public GameParam getGameParam() {
        return gameParam;
    }

    public void setRootContext(Context context) {
        instance.rootContext = context;
    }

    public String getOpenId() {
        return gameParam.openid;
    }

    /** 消息存储按此账号区分 */
    public String getAccountId() {
        return gameParam.openid;
    }
}
