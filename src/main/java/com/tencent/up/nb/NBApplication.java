/*
 * Process-wide singleton that holds the host's contexts and a few state flags. init stores the
 * root context every time it is called. On its first call only, it also writes the app version
 * into a Bugly preference file and starts the X5 WebView environment. On every call it then hands
 * the JSON parameters to dealParam, which copies known keys into ParamManager and
 * DownloadFileManager. self and the context getters read the static instance, so getInstance must
 * have run first: before that, self returns null and the getters throw.
 */
package com.tencent.up.nb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.up.nb.common.DeviceUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import org.json.JSONObject;

public class NBApplication {
	public static volatile NBApplication instance = null;
	public Context currContext;
	public Context rootContext;
	public boolean hasBackground = false;
	public boolean hasInit = false;
	public boolean hasShowMainView = false; 
	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * object, and the lock keeps a second one from being created.
	 */
	public static NBApplication getInstance() { 
		if (instance == null) {  
			synchronized (NBApplication.class) {  
				if (instance == null) {  
					instance = new NBApplication();  
				} 
			}
		}
		return instance;  	
	}
	
	public NBApplication(){
		 hasBackground=false;
	}
	
	/**
	 * Prefers the current context and falls back to the root context.
	 */
	public static Context self(){
		if(null != instance){
			if(null != instance.currContext){
				return instance.currContext;	
			}else{
				return instance.rootContext;
			}
		}else{
			return null;
		}
	}
	/**
	 * Each key that is present and not JSON null is copied in the order gcloudGameId, gameId,
	 * openId, appKey, moduleName, and DownloadFileManager.setPatitionId is called once for each
	 * copied key. gcloudGameId is also skipped when it is an empty string; the other keys are
	 * copied even when empty.
	 */
	public void dealParam(String jsonParameters){
		try {
			JSONObject json = new JSONObject(jsonParameters);
			if(!json.isNull("gcloudGameId")){
				String gcloudGameId =json.optString("gcloudGameId");
				if(!TextUtils.isEmpty(gcloudGameId)){
					DownloadFileManager.setPatitionId(gcloudGameId);
				}
			}
			if(!json.isNull("gameId")){
				String gameId =json.optString("gameId");
				ParamManager.setGameId(gameId);
				DownloadFileManager.setPatitionId(gameId);
			}
			if(!json.isNull("openId")){
				String openId = json.optString("openId");
				ParamManager.setOpenId(openId);
				DownloadFileManager.setPatitionId(openId);
			}
			if(!json.isNull("appKey")){
				String appKey =json.optString("appKey");
				ParamManager.setAppKey(appKey);
				DownloadFileManager.setPatitionId(appKey);
			}
			if(!json.isNull("moduleName")){
				String moduleName =json.optString("moduleName");
				ParamManager.setModuleName(moduleName);
				DownloadFileManager.setPatitionId(moduleName);
			}			
			
		}catch (Exception e) {
			// A parse failure skips every key and is only logged.
			TLog.e("NBApplication", "" + e);
		}	
		// This runs even after a parse failure, so ParamManager still gets the raw string.
		ParamManager.setAllParam(jsonParameters);
	}

	public Context getCurrContext() {
		return instance.currContext;
	}

	public void setCurrContext(Context context) {
		instance.currContext = context;
		ParamManager.setContext(context);
	}

	public Context getRootContext() {
		return instance.rootContext;
	}	
	/**
	 * rootContext is replaced on every call, while the Bugly write and X5 setup run only until
	 * hasInit is set at the end of the first call.
	 */
	public void init(Context context,String parameters){
			rootContext = context;
			if (!hasInit) { 	
		         	initSharedBugly(context);	         	
			    	initTBS(context);			
			}	
			dealParam(parameters);
			hasInit = true;
			
	}
	public void initSharedBugly(Context context) {
		
		if (context == null) {
			return;
		}
		Context appContext = null;
		// An Activity is swapped for its Application so the preferences are opened on the
		// application context.
		if (context instanceof Activity) {
			appContext = ((Activity) context).getApplication();
		} else {
			appContext = context;
		}

		SharedPreferences buglySharedPreferences = appContext
				.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
		SharedPreferences.Editor buglyEditor = buglySharedPreferences.edit();
		buglyEditor.putString("ab2a76e3c4", DeviceUtils.verName);
		// commit writes synchronously, so the value is stored before init goes on to initTBS.
		buglyEditor.commit();
	}
    public void initTBS(Context context) {
		Context appContext = null;
	   	 if(context instanceof Activity){
	   		 appContext = ((Activity)context).getApplication();
	   	 }else{
	   		 appContext = context;
	   	 }
			// Both callbacks are empty, so init neither waits for nor observes the X5 result.
			QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
				
				@Override
				public void onViewInitFinished(boolean isX5Core) {
				}

				@Override
				public void onCoreInitFinished() {
				}
			};		
		  QbSdk.initX5Environment(appContext, cb);
    }
    public boolean isBackground() {
        return hasBackground;
    }

    public boolean isDebug() {
        // The instance is only a handle here; the debug flags are static fields of ParamManager
        // set through its static setters.
        ParamManager paramManager = ParamManager.getInstance(getCurrContext());
        return paramManager.isDebug();
	}

	public boolean isLocalDebug() {
		ParamManager paramManager = ParamManager.getInstance(getCurrContext());
		return paramManager.isLocalDebug();
	}

    public void setBackground(boolean isBackground) {
        this.hasBackground = isBackground;
		// hasShowMainView is always kept as the inverse of hasBackground.
		this.hasShowMainView = !isBackground;
    }
}
