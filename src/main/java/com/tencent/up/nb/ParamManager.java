/*
 * Static store of the parameters the component runs with: URLs, ids, the app key, the raw JSON
 * parameter string, the module name, the debug flags and a context. Every field is static, so the
 * getInstance singleton carries no state of its own, and each setter affects all callers.
 * NBApplication.dealParam fills the ids and the raw string, and setNBProtocolUrl derives the
 * module name when none is set.
 */
package com.tencent.up.nb;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.up.nb.common.Debug;
import com.tencent.up.nb.common.FuncUtils;

/**
 * 参数管理器；负责初始的NBURL等参数配置
 *
 */
public class ParamManager {
	/**
	 * 参数管理器单例
	 */
	public static volatile ParamManager sInstance = null;

	public static String NBUrl;
	public static String h5Url;
	public static String gameId;
	public static String openId;
	public static String appKey;
	public static String allParam;
	/**
	 * Starts empty, so the first setNBProtocolUrl derives the name.
	 */
	public static String moduleName="";
	public static boolean isDebug;
	public static boolean isLocalDebug;

	public static Context sContext;
	/**
	 * 获取参数管理器单例
	 *
	 * @param context
	 * @return
	 */
	public synchronized static ParamManager getInstance(Context context) {
		// The context argument is ignored; the object only gives access to the static state.
		if (sInstance == null) {
			sInstance = new ParamManager();
		}
		return sInstance;
	}
	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		// NBApplication.setCurrContext sets this along with its own current context.
		sContext = context;
	}

	public static void setLogEnable(boolean isEnable){
		Debug.setLogEnable(isEnable);
	}

	public static String getH5Url() {
		return h5Url;
	}

	public static void setH5Url(String h5Url) {
		ParamManager.h5Url = h5Url;
	}

	public static String getNBProtocolUrl() {
		return NBUrl;
	}

	public static void setNBProtocolUrl(String sNBUrl) {
		NBUrl = sNBUrl;
		// Only an empty or null name is replaced. Calling setModuleName first keeps the explicit
		// name, and a later URL change leaves an already derived name unchanged.
		if(TextUtils.isEmpty(moduleName)){
			 moduleName = FuncUtils.getStringMD5(NBUrl);
		}
	}

	public static String getAppKey() {
		return appKey;
	}

	public static void setAppKey(String appKey) {
		ParamManager.appKey = appKey;
	}

	public static String getGameId() {
		return gameId;
	}

	public static void setGameId(String gameId) {
		ParamManager.gameId = gameId;
	}

	public static String getOpenId() {
		return openId;
	}

	public static void setOpenId(String openId) {
		ParamManager.openId = openId;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setIsDebug(boolean isDebug) {
		ParamManager.isDebug = isDebug;
	}
	public static boolean isLocalDebug() {
		return isLocalDebug;
	}
	
	public static void setIsLocalDebug(boolean isLocalDebug) {
		ParamManager.isLocalDebug = isLocalDebug;
	}
	public static String getModuleName() {
		return moduleName;
	}
	public static void setModuleName(String moduleName) {
		ParamManager.moduleName = moduleName;
	}
	public static String getAllParam() {
		return allParam;
	}
	public static void setAllParam(String allParams) {
		ParamManager.allParam = allParams;
	}		
}
