/*
 * Base dialog that makes its window title-less and full screen when built, then, only for a live
 * Activity context, stores the context and calls the subclass hooks initView and initData from its
 * constructor. showCustomDialog and dismissCustomDialog wrap show and dismiss so that failures are
 * logged and not thrown, and back presses lead into the same dismiss path.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.grobot.common.TLog;
import com.tencent.grobot.common.ViewUtils;

public abstract class SafeDialog
  extends Dialog
{
  /**
   * Null when the constructor's context is not an Activity, or is finishing or destroyed.
   */
  public Context context;
  
  public SafeDialog(Context context)
  {
    this(context, 0);
  }
  
  /**
   * The base call dismisses only a cancelable dialog. Once it is dismissed, the custom path runs
   * destoryView and any subclass extras.
   */
  public void onBackPressed()
  {
    super.onBackPressed();
    if (!isShowing()) {
      dismissCustomDialog();
    }
  }
  
  public void destoryView() {}
  
  /**
   * Copies the screen size into the window's layout params; false changes nothing.
   */
  public void setFullScreen(boolean fullScreen)
  {
    if (fullScreen)
    {
      WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
      layoutParams.width = ViewUtils.getScreenWithPixels(this.context);
      layoutParams.height = ViewUtils.getScreenHeightPixels(this.context);
    }
  }
  
  public void showCustomDialog()
  {
    try
    {
      if (!isShowing()) {
        show();
      }
    }
    catch (Exception exception)
    {
      TLog.e("TGClubVDialog", "mDialog.show();" + exception);
    }
  }
  
  public void dismissCustomDialog()
  {
    try
    {
      TLog.d("TGClubVDialog", "dismissCustomDialog");
      destoryView();
      dismiss();
    }
    catch (Exception exception)
    {
      TLog.e("TGClubVDialog", "mDialog.dismiss();" + exception);
    }
  }
  
  public void initData() {}
  
  public abstract void initView();
  
  public SafeDialog(Context context, int themeResId)
  {
    super(context, themeResId);
    try
    {
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // On this early return context stays null and neither hook runs.
      if ((!(context instanceof Activity)) || (((Activity)context).isFinishing())) {
        return;
      }
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (((Activity)context).isDestroyed())) {
        return;
      }
    }
    catch (Exception exception)
    {
      TLog.d("TGClubDialog", ".isFinishing " + exception);
    }
    this.context = context;
    // Both hooks run before any subclass field initializers, so a subclass field that has an
    // initializer overwrites what the hooks set.
    initView();
    initData();
  }
}
