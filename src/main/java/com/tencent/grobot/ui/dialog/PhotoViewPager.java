/*
 * ViewPager that catches IllegalArgumentException and ArrayIndexOutOfBoundsException from the base
 * touch interception and returns false, so the touch passes on to the child page.
 */
package com.tencent.grobot.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoViewPager
  extends ViewPager
{
  public PhotoViewPager(Context context)
  {
    this(context, null);
  }
  
  public PhotoViewPager(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }
  
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    try
    {
      return super.onInterceptTouchEvent(event);
    }
    catch (IllegalArgumentException exception) {}catch (ArrayIndexOutOfBoundsException exception) {}
    return false;
  }
}
