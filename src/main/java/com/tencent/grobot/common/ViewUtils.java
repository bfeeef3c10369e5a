/*
 * Measures screen geometry for the current activity: it converts between dip, sp and pixels,
 * detects whether a navigation bar exists and is shown, whether the window is full screen, and
 * whether a display notch is present and how tall it is. Notch handling dispatches on Build.BRAND
 * to a vendor-specific detector that uses reflection on vendor classes, a system feature, a system
 * property or a framework resource. getNotchSize then converts the detector's size to dip. The
 * navigation helpers chain: getNavHeight requires isNavigationBarShowing, which requires
 * checkHasNavigationBar, and all three read the activity from GRobotApplication.self().
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tencent.grobot.GRobotApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewUtils
{
  public static final String TAG = "ViewUtils";
  /**
   * Public and mutable; filterDevices compares the current model against these entries, and the
   * static block below seeds the only built-in one.
   */
  public static List<String> deviceList = new ArrayList<>();
  public static final int NOTCH_IN_SCREEN_VOIO = 32;
  public static final int ROUNDED_IN_SCREEN_VOIO = 8;
  
  static
  {
    deviceList.add("vivo Y85A");
  }
  
  /**
   * Compares the full physical display size with the area reported to the app. Below API 17
   * realMetrics stays zeroed, so both differences are negative and the result is false. Example:
   * real height 2340 and usable height 2210 give 130 > 0, so true.
   */
  public static boolean checkHasNavigationBar()
  {
    boolean hasNavigationBar = false;
    Activity activity = (Activity)GRobotApplication.self();
    if (activity == null) {
      return false;
    }
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics realMetrics = new DisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealMetrics(realMetrics);
    }
    int realHeight = realMetrics.heightPixels;
    int realWidth = realMetrics.widthPixels;
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    int height = metrics.heightPixels;
    int width = metrics.widthPixels;
    // The usable area is smaller than the real display when a navigation bar takes space
    if ((realWidth - width > 0) || (realHeight - height > 0)) {
      hasNavigationBar = true;
    }
    return hasNavigationBar;
  }
  
  /**
   * Adding 0.5 before the int cast rounds positive results to the nearest pixel. Example: density
   * 2.75 and 10 dip give 27.5 + 0.5 = 28.
   */
  public static int dip2px(Context context, float dipValue)
  {
    return (int)(context.getResources().getDisplayMetrics().density * dipValue + 0.5F);
  }
  
  /**
   * Matching is exact and case-sensitive, so a model string that differs only in letter case or
   * spacing is not matched.
   */
  public static boolean filterDevices()
  {
    String model = DeviceUtils.getSystemModel();
    Iterator<String> iterator = deviceList.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().equals(model)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The cast requires an Activity context. On API 28 and above the listener replaces any insets
   * listener already set on the decor view. It only logs the cutout's safe insets and bounding
   * rects, and it returns the insets unchanged so normal dispatch continues. The method returns 0
   * straight away and never waits for the listener.
   */
  public static int getAndroidPNotchSize(Context context)
  {
    View decorView = ((Activity)context).getWindow().getDecorView();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
      {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
        {
          DisplayCutout cutout = insets.getDisplayCutout();
          if (cutout == null)
          {
            Log.e("ViewUtils", "非刘海屏手机");
            return insets;
          }
          List<Rect> rects = cutout.getBoundingRects();
          if ((rects == null) || (rects.size() == 0))
          {
            Log.e("ViewUtils", "非刘海屏手机");
            return insets;
          }
          Log.e("ViewUtils", "rect size:" + rects.size());
          Iterator<Rect> iterator = rects.iterator();
          while (iterator.hasNext())
          {
            Rect rect = iterator.next();
            Log.e("ViewUtils", "cutout.getSafeInsetTop():" + cutout.getSafeInsetTop() + ", cutout.getSafeInsetBottom():" + cutout.getSafeInsetBottom() + ", cutout.getSafeInsetLeft():" + cutout.getSafeInsetLeft() + ", cutout.getSafeInsetRight():" + cutout.getSafeInsetRight() + ", cutout.rects:" + rect);
          }
          return insets;
        }
      });
    }
    return 0;
  }
  
  /**
   * Returns 0 when there is no activity, when the framework dimen is missing (identifier 0), or
   * when isNavigationBarShowing reports the bar hidden.
   */
  public static int getNavHeight()
  {
    int navHeight = 0;
    Activity activity = (Activity)GRobotApplication.self();
    if (activity == null) {
      return 0;
    }
    Resources resources = activity.getResources();
    int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    if ((identifier > 0) && (isNavigationBarShowing())) {
      navHeight = resources.getDimensionPixelSize(identifier);
    }
    return navHeight;
  }
  
  /**
   * The first brand whose detector reports a notch wins. If a brand matches but its detector
   * returns false, the later brand tests fail and control ends in the final branch, which returns
   * 0.
   */
  public static int getNotchSize()
  {
    int notchSize = 0;
    Context context = GRobotApplication.self();
    String brand = Build.BRAND.trim().toUpperCase();
    if ((brand.contains("HUAWEI")) && (hasNotchInScreenAtHuawei(context)))
    {
      Log.d("ViewUtils", "HUAWEI phone");
      notchSize = px2dip(context, getNotchSizeAtHuawei(context));
    }
    else if ((brand.contains("OPPO")) && (hasNotchInScreenAtOppo(context)))
    {
      Log.d("ViewUtils", "oppo phone");
      notchSize = getNotchSizeAtOppo(context);
    }
    else if ((brand.contains("VIVO")) && (hasNotchInScreenAtVivo(context)))
    {
      Log.d("ViewUtils", "vivo phone");
      notchSize = getNotchSizeAtVivo();
    }
    else if ((brand.contains("XIAOMI")) && (hasNotchInScreenAtXiaoMi(context)))
    {
      notchSize = px2dip(context, getNotchSizeAtXiaoMi(context));
    }
    else
    {
      if ((!brand.contains("SAMSUNG")) || (!hasNotchInScreenSAMSUNG(context))) {
        return 0;
      }
      notchSize = getNotchSizeAtSamSung(context);
    }
    // Each branch yields dip; the Huawei and Xiaomi helpers give pixels, converted above. The
    // result is 0 when no branch applies.
    return notchSize;
  }
  
  /**
   * Calls the vendor's static getNotchSize by reflection; the receiver argument is ignored for a
   * static method. The result is element 1 of the returned array, in pixels. If any step throws,
   * the default array supplies 0.
   */
  public static int getNotchSizeAtHuawei(Context context)
  {
    int[] notchSize = { 0, 0 };
    try
    {
      // Vendor API, only present on Huawei devices
      Class<?> notchUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
      notchSize = (int[])notchUtil.getMethod("getNotchSize").invoke(notchUtil);
    }
    catch (ClassNotFoundException e)
    {
      Log.e("ViewUtils", "getNotchSize ClassNotFoundException");
    }
    catch (NoSuchMethodException e)
    {
      Log.e("ViewUtils", "getNotchSize NoSuchMethodException");
    }
    catch (Exception e)
    {
      Log.e("ViewUtils", "getNotchSize Exception");
    }
    return notchSize[1];
  }
  
  /**
   * A fixed pixel height converted with the current density. Example: at density 3.0, 80 / 3 =
   * 26.67, plus 0.5 gives 27.
   */
  public static int getNotchSizeAtOppo(Context context)
  {
    return px2dip(context, 80.0F);
  }
  
  /**
   * Uses the framework status bar height as the notch size. Example: 72 px at density 3.0 gives 24
   * dip; a missing resource gives 0.
   */
  public static int getNotchSizeAtSamSung(Context context)
  {
    int statusBarHeight = 0;
    int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (identifier > 0) {
      statusBarHeight = context.getResources().getDimensionPixelSize(identifier);
    }
    TLog.d("ViewUtils", "statusBarHeight : " + statusBarHeight);
    return px2dip(context, statusBarHeight);
  }
  
  /**
   * A fixed constant that is not scaled by display density, unlike the other vendor sizes.
   */
  public static int getNotchSizeAtVivo()
  {
    return 28;
  }
  
  /**
   * Returns raw pixels; getNotchSize converts them with px2dip. Returns 0 when the framework dimen
   * does not exist.
   */
  public static int getNotchSizeAtXiaoMi(Context context)
  {
    int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (identifier > 0) {
      return context.getResources().getDimensionPixelSize(identifier);
    }
    return 0;
  }
  
  /**
   * getMetrics reports the area available to the app, which can exclude system bars, unlike the
   * getRealMetrics call in checkHasNavigationBar.
   */
  public static int getScreenHeightPixels(Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }
  
  /**
   * Same measurement as getScreenHeightPixels, but returns the width.
   */
  public static int getScreenWithPixels(Context context)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }
  
  /**
   * Invokes the vendor's static hasNotchInScreen by reflection. Any failure, including the class
   * being absent on other devices, is logged and yields false.
   */
  public static boolean hasNotchInScreenAtHuawei(Context context)
  {
    boolean hasNotch = false;
    try
    {
      Class<?> notchUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
      hasNotch = (Boolean)notchUtil.getMethod("hasNotchInScreen").invoke(notchUtil);
      Log.d("ViewUtils", "this Huawei device has notch in screen？" + hasNotch);
    }
    catch (ClassNotFoundException e)
    {
      Log.e("ViewUtils", "hasNotchInScreen ClassNotFoundException", e);
    }
    catch (NoSuchMethodException e)
    {
      Log.e("ViewUtils", "hasNotchInScreen NoSuchMethodException", e);
    }
    catch (Exception e)
    {
      Log.e("ViewUtils", "hasNotchInScreen Exception", e);
    }
    return hasNotch;
  }
  
  /**
   * A plain system feature query, so no reflection and no exception handling are involved.
   */
  public static boolean hasNotchInScreenAtOppo(Context context)
  {
    boolean hasNotch = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    Log.d("ViewUtils", "this OPPO device has notch in screen？" + hasNotch);
    return hasNotch;
  }
  
  /**
   * Passes NOTCH_IN_SCREEN_VOIO to the vendor's static isFeatureSupport(int). Any reflection
   * failure is logged and yields false.
   */
  public static boolean hasNotchInScreenAtVivo(Context context)
  {
    boolean hasNotch = false;
    try
    {
      // Vendor API, only present on vivo devices
      Class<?> ftFeature = context.getClassLoader().loadClass("android.util.FtFeature");
      hasNotch = (Boolean)ftFeature.getMethod("isFeatureSupport", int.class).invoke(ftFeature, NOTCH_IN_SCREEN_VOIO);
      Log.d("NotchScreenUtil", "this VIVO device has notch in screen？" + hasNotch);
    }
    catch (ClassNotFoundException e)
    {
      Log.e("NotchScreenUtil", "hasNotchInScreen ClassNotFoundException", e);
    }
    catch (NoSuchMethodException e)
    {
      Log.e("NotchScreenUtil", "hasNotchInScreen NoSuchMethodException", e);
    }
    catch (Exception e)
    {
      Log.e("NotchScreenUtil", "hasNotchInScreen Exception", e);
    }
    return hasNotch;
  }
  
  /**
   * The property defaults to 0 when it is absent; only a value of exactly 1 counts as a notch.
   */
  public static boolean hasNotchInScreenAtXiaoMi(Context context)
  {
    return SystemProperties.getInt(context, "ro.miui.notch", 0) == 1;
  }
  
  /**
   * Looks up the framework string that describes the built-in display cutout. A missing resource,
   * a null value or an empty value all give false, and any exception is logged and also gives
   * false.
   */
  public static boolean hasNotchInScreenSAMSUNG(Context context)
  {
    boolean hasNotch = false;
    try
    {
      Resources resources = context.getResources();
      int identifier = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
      String cutoutConfig = null;
      if (identifier > 0) {
        cutoutConfig = resources.getString(identifier);
      }
      if ((cutoutConfig != null) && (!TextUtils.isEmpty(cutoutConfig))) {
        hasNotch = true;
      }
      return hasNotch;
    }
    catch (Exception e)
    {
      Log.e("NotchScreenUtil", "Can not update hasDisplayCutout. " + e.toString());
    }
    return false;
  }
  
  /**
   * No null check is made on the activity before its window is read.
   */
  public static boolean isFullScreen()
  {
    boolean fullScreen = false;
    Activity activity = (Activity)GRobotApplication.self();
    Rect rect = new Rect();
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    // metrics is only consulted by the two reverse-orientation cases below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      windowManager.getDefaultDisplay().getRealMetrics(metrics);
    } else {
      windowManager.getDefaultDisplay().getMetrics(metrics);
    }
    // Compare the visible frame against the display edge that depends on the orientation
    switch (FuncUtils.getOrientation(activity))
    {
    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: 
      fullScreen = rect.left == 0;
      break;
    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: 
      fullScreen = rect.top == 0;
      break;
    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: 
      // Example for reverse landscape: rect.left 0 and width 2340 need rect.right to be exactly
      // 2340.
      fullScreen = rect.right == rect.left + metrics.widthPixels;
      break;
    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: 
      fullScreen = rect.bottom == rect.top + metrics.heightPixels;
      break;
    default: 
      break;
    }
    TLog.d("ViewUtils", "isFullScreen: " + fullScreen);
    return fullScreen;
  }
  
  /**
   * Returns true only on API 17 and above, when checkHasNavigationBar detects a size difference
   * and the vendor setting reads 0. An unset setting also defaults to 0 and so counts as showing.
   */
  public static boolean isNavigationBarShowing()
  {
    Activity activity = (Activity)GRobotApplication.self();
    if (activity == null) {
      return false;
    }
    if ((checkHasNavigationBar()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1))
    {
      // Each vendor stores the gesture navigation switch under its own settings key
      String key;
      if (Build.BRAND.equalsIgnoreCase("HUAWEI")) {
        key = "navigationbar_is_min";
      } else if (Build.BRAND.equalsIgnoreCase("XIAOMI")) {
        key = "force_fsg_nav_bar";
      } else if ((Build.BRAND.equalsIgnoreCase("VIVO")) || (Build.BRAND.equalsIgnoreCase("OPPO"))) {
        key = "navigation_gesture_on";
      } else {
        // Brands with no specific key fall back to the same key as the first brand.
        key = "navigationbar_is_min";
      }
      if (Settings.Global.getInt(activity.getContentResolver(), key, 0) == 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Uses the same brand order as getNotchSize but returns the first matching brand's detector
   * result directly, with no fall-through to later brands.
   */
  public static boolean isNotchScreen()
  {
    Context context = GRobotApplication.self();
    String brand = Build.BRAND.trim().toUpperCase();
    if (brand.contains("HUAWEI"))
    {
      Log.d("ViewUtils", "HUAWEI phone");
      return hasNotchInScreenAtHuawei(context);
    }
    if (brand.contains("OPPO"))
    {
      Log.d("ViewUtils", "oppo phone");
      return hasNotchInScreenAtOppo(context);
    }
    if (brand.contains("VIVO"))
    {
      Log.d("ViewUtils", "vivo phone");
      return hasNotchInScreenAtVivo(context);
    }
    if (brand.contains("XIAOMI")) {
      return hasNotchInScreenAtXiaoMi(context);
    }
    if (brand.contains("SAMSUNG")) {
      return hasNotchInScreenSAMSUNG(context);
    }
    return false;
  }
  
  /**
   * Rounds to the nearest dip for positive input. Example: 80 px at density 2.0 gives 40 + 0.5,
   * which truncates to 40.
   */
  public static int px2dip(Context context, float pxValue)
  {
    return (int)(pxValue / context.getResources().getDisplayMetrics().density + 0.5F);
  }
  
  /**
   * scaledDensity includes the user's font scale. Example: 14 sp at 3.3 gives 46.2 + 0.5 = 46.7,
   * which truncates to 46 pixels.
   */
  public static int sp2px(Context context, float spValue)
  {
    return (int)(context.getResources().getDisplayMetrics().scaledDensity * spValue + 0.5F);
  }
}
