/*
 * Plays a web-hosted video in an X5 WebView, loading the URL and title given in the launching
 * intent. onCreate lays the window out under the status bar and calls initView, which sets up the
 * WebView (initWebView, then configWebView, then initWebViewSetting), the tap toggle for the top
 * bar and the close button. When the page goes fullscreen, the chrome client moves the video view
 * into mVideoParent and forces landscape, and onHideCustomView undoes this. Back press calls
 * onHideCustomView while a video view is held. Closing by button or back sends a JSON event
 * through FuncUtils.reportLog.
 */
package com.tencent.grobot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.grobot.common.FuncUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.up.nb.common.TLog;

import org.json.JSONObject;

public class VideoPlayActivity extends Activity {

  /**
   * Runs hideRunnable on the main thread and lets a new tap cancel a pending hide.
   */
  public Handler mainHander = new Handler(Looper.getMainLooper());
  public ImageView closeBtn;
  public TextView titleText;
  public View topLayout;
  public WebView mWebView;
  /**
   * Set by onShowCustomView and cleared by onHideCustomView, so it is non-null exactly while the
   * fullscreen video is shown; isCustomViewMode tests it.
   */
  public View myVideoView;
  /**
   * Starts from the intent extra "protrait" (false if missing), then follows the orientation
   * reported to onConfigurationChanged.
   */
  public boolean portrait = false;
  public FrameLayout mVideoParent;

  public WebChromeClient mWebChromeClient = new WebChromeClient() {
    // Kept so onHideCustomView can tell the web view that the custom view is gone; it is set to
    // null after one call so that call is made once.
    public IX5WebChromeClient.CustomViewCallback callback;
    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
      super.onShowCustomView(view, customViewCallback);
      // Landscape is forced on every API level except 26 (Android 8.0).
      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      // The page is hidden and the video shown in its place. The view must sit in mVideoParent so
      // onHideCustomView can later detach it from its parent.
      mWebView.setVisibility(View.GONE);
      mVideoParent.setVisibility(View.VISIBLE);
      mVideoParent.addView(view);
      myVideoView = view;
      callback = customViewCallback;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
        JsResult result) {
      return super.onJsAlert(null, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
        JsResult result) {
      return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
    }

    @Override
    public void onHideCustomView() {
      // Returns at once when no video view is held, so repeated calls, such as from back press, do
      // nothing.
      if (myVideoView == null) {
        return;
      } else {
        mVideoParent.setVisibility(View.GONE);
        if (callback != null) {
          callback.onCustomViewHidden();
          callback = null;
        }
        // 退出全屏的时候把WebView显示出来
        if (myVideoView != null) {
          // Detaching the view and clearing myVideoView ends custom-view mode, so the next back
          // press leaves the activity.
          ViewGroup parent = (ViewGroup) myVideoView.getParent();
          parent.removeView(myVideoView);
          myVideoView = null;
        }
        mWebView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
          // UNSPECIFIED hands orientation back to the system rather than restoring an earlier
          // fixed value.
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }
    }
  };
  /**
   * Hides the top bar; the touch listener schedules it 3000 ms after a tap shows the bar.
   */
  public Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      topLayout.setVisibility(View.GONE);
    }
  };

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The status bar stays visible while the content lays out beneath it; OR-ing with the current
    // visibility keeps the flags already set.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | getWindow().getDecorView().getSystemUiVisibility()
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      // setStatusBarColor exists only from API 21, hence the guard.
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    portrait = getIntent().getBooleanExtra("protrait",false);

    setContentView(R.layout.layout_video);
    initView();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Landscape hides the status bar and portrait forces it visible. Any other orientation leaves
    // the window flags unchanged.
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        portrait = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        portrait = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        break;
    }
  }

  private void initView() {
    mWebView = findViewById(R.id.web);
    initWebView();
    topLayout = findViewById(R.id.topLayout);
    closeBtn = findViewById(R.id.iv_close);
    mVideoParent = findViewById(R.id.content_layout);

    // 添加支持js
    mWebView.getSettings().setJavaScriptEnabled(true);

    mWebView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN toggles, so one tap flips the bar once. A visible bar hides at once.
        // Otherwise it is shown, and the pending hide is replaced by a fresh 3 s one, so an
        // earlier tap cannot hide it early. Returning false still passes the touch to the WebView.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          if(topLayout.getVisibility() == View.VISIBLE){
            topLayout.setVisibility(View.GONE);
          }else {
            topLayout.setVisibility(View.VISIBLE);
            mainHander.removeCallbacks(hideRunnable);
            mainHander.postDelayed(hideRunnable,3000);
          }
        }
        return false;
      }
    });

    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // finish() does not end this method, so the report below still runs.
        finish();
        // 晓月关闭视频播放器上报
        try {
          // Any failure building or sending the report is caught and printed, so closing is never
          // blocked.
          JSONObject json = new JSONObject();
          json.put("eventType", "1003");
          json.put("itemId", "7002");
          FuncUtils.reportLog(json.toString());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    // The page comes from the intent extra "videoUrl", and the title text from "videoName".
    mWebView.loadUrl(getIntent().getStringExtra("videoUrl"));

    titleText = findViewById(R.id.title);
    titleText.setText(getIntent().getStringExtra("videoName"));

  }

  private void initWebView() {
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
      }

      @Override
      public void onReceivedError(WebView webView, int errorCode, String description,
          String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        TLog.e("NBWebView", "error = " + description);

      }

      /**
       * 只有覆写了shouldOverrideUrlLoading 方法就可以在该方法中处理重定向问题
       * 继续调用loadurl方法就可以进行页面跳转，
       * 同时返回true告诉WebView结束处理这个url
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Each navigation is loaded into this same WebView, and returning true stops the default
        // handling, so links never leave the activity.
        webView.loadUrl(url);
        return true;
      }
    });
    mWebView.setWebChromeClient(mWebChromeClient);
    // Download requests reach this empty listener and are dropped.
    mWebView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
          long contentLength) {
      }
    });
    configWebView(mWebView);
  }


  @Override
  protected void onDestroy() {
    mWebView.destroy();
    super.onDestroy();
  }

  private boolean isCustomViewMode() {
    // 检查是否处于自定义View的模式
    return (myVideoView != null);
  }

  private void hideCustomView(){
    mWebChromeClient.onHideCustomView();
  }
  /**
   * 返回监听
   */
  @Override
  public void onBackPressed() {
    // A back press first leaves fullscreen video if it is showing. Otherwise it blanks the page
    // and finishes. The report after the if/else runs in both cases.
    if(isCustomViewMode()){
      hideCustomView();
    }else {
      super.onBackPressed();
      // Loading about:blank replaces the video page before the activity closes.
      mWebView.loadUrl("about:blank");
      finish();
    }
    // 晓月关闭视频播放器上报
    try {
      JSONObject json = new JSONObject();
      json.put("eventType", "1003");
      json.put("itemId", "7002");
      FuncUtils.reportLog(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  private void configWebView(WebView webView) {
    if (webView == null) {
      return;
    }
    initWebViewSetting();
    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);

    // The X5 video parameters and the scrollbar setting apply only when getX5WebViewExtension
    // returns non-null.
    if (webView.getX5WebViewExtension() != null) {
      Bundle data = new Bundle();
      data.putBoolean("standardFullScreen", true);//true表示标准全屏，false表示X5全屏

      data.putBoolean("supportLiteWnd", false);//false：关闭小窗；true：开启小窗

      data.putInt("DefaultVideoScreen", 2);//1：以页面内开始播放，2：以全屏开始播放

      webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);

      /**
       * 禁用滚动条渐渐消失
       */
      webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
    }
  }

  private void initWebViewSetting() {
    WebSettings webSetting = mWebView.getSettings();
    // JavaScript is also enabled again in initView; both calls set the same value.
    webSetting.setJavaScriptEnabled(true);

    webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
    //文件权限
    webSetting.setAllowFileAccess(true);
    webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    webSetting.setSupportZoom(true);
    webSetting.setBuiltInZoomControls(true);
    webSetting.setUseWideViewPort(true);
    webSetting.setSupportMultipleWindows(true);
    webSetting.setLoadWithOverviewMode(true);
    webSetting.setAppCacheEnabled(true);
    webSetting.setDatabaseEnabled(true);
    webSetting.setDomStorageEnabled(true);
    webSetting.setGeolocationEnabled(true);
    // The app cache is enabled with no size cap, while LOAD_NO_CACHE below makes page loads bypass
    // the HTTP cache.
    webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
    webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
    webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // createInstance must run before getInstance, or there is no sync manager to return.
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().sync();
  }
}
