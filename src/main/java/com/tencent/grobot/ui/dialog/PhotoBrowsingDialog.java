/*
 * Full-screen dialog that pages through a list of image URLs, with a row of dots marking the
 * current page and a button that saves the shown image to the device. setImagesAndShow copies the
 * URLs, rebuilds the pages through PhotoAdapter, selects the start page, redraws the dots and
 * shows the dialog. Page selections then move the focused dot and keep curPosition in step.
 * PhotoAdapter records the visible PhotoView in currentView, which the save click renders to a
 * bitmap after a storage permission check. Any tap on a photo dismisses the dialog, which also
 * sends a report event.
 */
package com.tencent.grobot.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.FileUtils;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.HandlerUtils;
import com.tencent.grobot.common.ToastUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.core.R;
import com.tencent.grobot.ui.ImageBridge;
import com.tencent.grobot.ui.dialog.photoview.OnOutsidePhotoTapListener;
import com.tencent.grobot.ui.dialog.photoview.PhotoView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoBrowsingDialog
  extends SafeDialog
  implements View.OnClickListener
{
  /**
   * Read by PhotoAdapter, the dot row and the save click; setImagesAndShow refills this list
   * instead of keeping the caller's list.
   */
  public ArrayList<String> imageUrls = new ArrayList<>();
  /**
   * Selected page, used by the save click to pick the URL; after setImagesAndShow it can hold a
   * position past the end, and saving then reports failure.
   */
  public int curPosition = 0;
  /**
   * Page selected before the last updateIndicator call, whose dot gets reset to unfocused.
   */
  public int oldPosition = 0;
  public PhotoViewPager photoViewPager;
  public PhotoAdapter photoAdapter;
  public ImageView saveBtn;
  /**
   * Last page the pager reported as primary through PhotoAdapter.setPrimaryItem; while it is null,
   * saving fails.
   */
  public PhotoView currentView;
  public LinearLayout indicatorLayout;
  /**
   * Color strings for Color.parseColor; while either one is empty, the dots keep the colors of
   * their drawables.
   */
  public String focusColor = "";
  public String unfocusColor = "";
  
  public PhotoBrowsingDialog(Context context)
  {
    super(context);
  }
  
  /**
   * saveBtn is found by initView, so this takes effect only once construction has run the hooks.
   */
  public void setSaveBntImage(String imageUrl)
  {
    ImageBridge.loadImage(this.context, imageUrl, -1, -1, -1, this.saveBtn);
  }
  
  /**
   * Rebuilds the dots right away so the new colors show without waiting for a page change.
   */
  public void setDotImageColor(String focusColor, String unfocusColor)
  {
    this.focusColor = focusColor;
    this.unfocusColor = unfocusColor;
    initIndicate();
  }
  
  private void initIndicate()
  {
    // With no URLs the old dots are left in place, since removeAllViews runs only inside this
    // branch.
    if ((this.imageUrls != null) && (this.imageUrls.size() > 0))
    {
      this.indicatorLayout.removeAllViews();
      for (int i = 0; i < this.imageUrls.size(); i++)
      {
        ImageView dotView = new ImageView(this.context);
        // Each dot is 10dp square and every dot after the first gets an 11dp left gap, so 3 URLs
        // give a row 3 × 10 + 2 × 11 = 52dp wide.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils.dip2px(this.context, 10.0F), ViewUtils.dip2px(this.context, 10.0F));
        if (i != 0) {
          layoutParams.leftMargin = ViewUtils.dip2px(this.context, 11.0F);
        }
        dotView.setLayoutParams(layoutParams);
        dotView.setScaleType(ImageView.ScaleType.CENTER);
        Resources resources = GRobotApplication.viewContext().getResources();
        // The focused dot follows the pager's current item, not curPosition, which is why
        // setImagesAndShow selects the page first; mutate gives each dot its own drawable state so
        // recoloring one leaves the others alone.
        Drawable dotDrawable = resources.getDrawable(i == this.photoViewPager.getCurrentItem() ? R.drawable.dialog_pic_focus : R.drawable.dialog_pic_unfocus).mutate();
        dotView.setBackgroundDrawable(dotDrawable);
        // Recoloring needs both colors and API 26 or later; the cast expects the dot drawables to
        // be GradientDrawable shapes, and parseColor throws IllegalArgumentException on a string
        // it cannot read.
        if ((!TextUtils.isEmpty(this.focusColor)) && (!TextUtils.isEmpty(this.unfocusColor)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
          GradientDrawable background = (GradientDrawable)dotView.getBackground();
          if (background != null)
          {
            if (i == this.photoViewPager.getCurrentItem()) {
              background.setColor(Color.parseColor(this.focusColor));
            } else {
              background.setColor(Color.parseColor(this.unfocusColor));
            }
            dotView.setBackground(background);
          }
        }
        this.indicatorLayout.addView(dotView);
      }
    }
  }
  
  public void setImagesAndShow(List<String> images, int position)
  {
    // A null or empty list returns without showing, and the previous images stay.
    if ((images == null) || (images.size() <= 0)) {
      return;
    }
    // Stored even when position is past the end, in which case the pager stays on its old page.
    this.curPosition = position;
    if (this.imageUrls != null) {
      this.imageUrls.clear();
    } else {
      this.imageUrls = new ArrayList<>();
    }
    this.imageUrls.addAll(images);
    if (this.photoViewPager != null)
    {
      // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the new list.
      this.photoAdapter.notifyDataSetChanged();
      if (position < this.imageUrls.size()) {
        this.photoViewPager.setCurrentItem(position);
      }
    }
    if (this.indicatorLayout != null) {
      initIndicate();
    }
    showCustomDialog();
  }
  
  /**
   * The report event is still sent if dismissal fails, because the base method catches its own
   * errors.
   */
  public void dismissCustomDialog()
  {
    if ((this.context instanceof Activity)) {
      FuncUtils.hideVirtualNavigation((Activity)this.context);
    }
    super.dismissCustomDialog();
    try
    {
      JSONObject reportObject = new JSONObject();
      reportObject.put("eventType", "1003");
      reportObject.put("itemId", "7043");
      FuncUtils.reportLog(reportObject.toString());
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Runs from the SafeDialog constructor and takes its views from GRobotApplication.viewContext()
   * resources; a null window returns early and leaves photoViewPager, saveBtn and indicatorLayout
   * null.
   */
  public void initView()
  {
    setFullScreen(true);
    Window window = getWindow();
    if (window == null) {
      return;
    }
    Context viewContext = GRobotApplication.viewContext();
    LayoutInflater inflater = LayoutInflater.from(viewContext);
    Resources resources = viewContext.getResources();
    View contentView = inflater.inflate(R.layout.dialog_photo_browsing, null);
    window.setContentView(contentView);
    window.setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_full_bg));
    this.photoViewPager = window.findViewById(R.id.photoBrowsing);
    this.saveBtn = window.findViewById(R.id.savePhoto);
    this.indicatorLayout = window.findViewById(R.id.indicator);
  }
  
  public void initData()
  {
    setFullScreen(true);
    // The list made here is replaced by the field initializer once the SafeDialog constructor
    // returns, which is harmless because the adapter reads the field each time.
    this.imageUrls = new ArrayList<>();
    this.photoAdapter = new PhotoAdapter();
    this.photoViewPager.setAdapter(this.photoAdapter);
    this.photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      public void onPageScrollStateChanged(int state) {}
      
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
      
      public void onPageSelected(int position)
      {
        // Positions past the list have no dot to move.
        if (position < PhotoBrowsingDialog.this.imageUrls.size()) {
          PhotoBrowsingDialog.this.updateIndicator(position);
        }
      }
    });
    this.saveBtn.setOnClickListener(this);
  }
  
  /**
   * Example: moving from page 0 to page 2 sets oldPosition 0 and curPosition 2, resets dot 0 and
   * focuses dot 2; when both are the same dot it ends focused, since focus is set last.
   */
  private void updateIndicator(int position)
  {
    this.oldPosition = this.curPosition;
    this.curPosition = position;
    View oldChild = this.indicatorLayout.getChildAt(this.oldPosition);
    View newChild = this.indicatorLayout.getChildAt(position);
    // curPosition has already been updated, so saving uses the new page even when the dots are
    // missing.
    if ((oldChild == null) || (newChild == null)) {
      return;
    }
    Resources resources = GRobotApplication.viewContext().getResources();
    ImageView oldDot = (ImageView)oldChild;
    ImageView newDot = (ImageView)newChild;
    oldDot.setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_pic_unfocus).mutate());
    newDot.setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_pic_focus).mutate());
    if ((!TextUtils.isEmpty(this.focusColor)) && (!TextUtils.isEmpty(this.unfocusColor)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
    {
      GradientDrawable oldBackground = (GradientDrawable)oldDot.getBackground();
      GradientDrawable newBackground = (GradientDrawable)newDot.getBackground();
      if (oldBackground != null)
      {
        oldBackground.setColor(Color.parseColor(this.unfocusColor));
        oldDot.setBackground(oldBackground);
      }
      if (newBackground != null)
      {
        newBackground.setColor(Color.parseColor(this.focusColor));
        newDot.setBackground(newBackground);
      }
    }
  }
  
  public void onClick(View view)
  {
    // Without permission this returns before the report event and shows no result toast.
    if (!isPermissionGranted()) {
      return;
    }
    try
    {
      JSONObject reportObject = new JSONObject();
      reportObject.put("eventType", "1002");
      reportObject.put("itemId", "7044");
      FuncUtils.reportLog(reportObject.toString());
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    boolean saved = false;
    if ((this.curPosition < this.imageUrls.size()) && (this.currentView != null))
    {
      Drawable drawable = this.currentView.getDrawable();
      if (drawable != null)
      {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config;
        // An opaque drawable gets RGB_565, which has no alpha channel and takes 2 bytes per pixel
        // instead of 4.
        if (drawable.getOpacity() != PixelFormat.OPAQUE) {
          config = Bitmap.Config.ARGB_8888;
        } else {
          config = Bitmap.Config.RGB_565;
        }
        // The bitmap is drawn at the drawable's intrinsic size, not at the size shown on screen.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        String imageUrl = this.imageUrls.get(this.curPosition);
        if (!TextUtils.isEmpty(imageUrl))
        {
          // file name is built from the last two path segments of the url
          String[] segments = imageUrl.split("/");
          // For a URL ending in /abc/photo.jpg the name is abcphoto.jpg.
          String fileName = segments[(segments.length - 2)] + segments[(segments.length - 1)];
          saved = FileUtils.saveBitmapToCamera(this.context, bitmap, fileName, Bitmap.CompressFormat.JPEG);
        }
      }
    }
    final int textId;
    if (saved) {
      textId = R.string.dialog_save_photo_suc;
    } else {
      textId = R.string.dialog_save_photo_fail;
    }
    // Posted to the main handler so the toast shows on the UI thread even when the click arrives
    // elsewhere.
    HandlerUtils.getMainHandler().post(new Runnable()
    {
      public void run()
      {
        Context viewContext = GRobotApplication.viewContext();
        ToastUtils.getInstance().showTextToast(viewContext, viewContext.getString(textId), Toast.LENGTH_SHORT);
      }
    });
  }
  
  /**
   * On API 23 and above only a granted result counts. Otherwise this returns false while the
   * request with code 100 is pending, so the user taps save again after granting. The context must
   * be an Activity here.
   */
  private boolean isPermissionGranted()
  {
    boolean granted = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
        granted = true;
      }
      else
      {
        Context viewContext = GRobotApplication.viewContext();
        ToastUtils.getInstance().showTextToast(viewContext, viewContext.getString(R.string.need_open_album_permission), Toast.LENGTH_SHORT);
        final Activity activity = (Activity)this.context;
        HandlerUtils.getMainHandler().post(new Runnable()
        {
          public void run()
          {
            activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
          }
        });
      }
    }
    else
    {
      // Before API 23 storage permission is granted at install time, so there is no runtime check.
      granted = true;
    }
    return granted;
  }
  
  /**
   * Builds one PhotoView per URL, reading imageUrls directly; each page loads its image through
   * ImageBridge and closes the dialog when tapped inside or outside the photo.
   */
  public class PhotoAdapter
    extends PagerAdapter
  {
    // POSITION_NONE marks every page as changed so notifyDataSetChanged rebuilds them
    public int getItemPosition(Object object)
    {
      return POSITION_NONE;
    }
    
    /**
     * Pages at positions past the current count are removed too, since the list may have shrunk
     * after notifyDataSetChanged.
     */
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      if (!(object instanceof View)) {
        return;
      }
      container.removeView((View)object);
    }
    
    public boolean isViewFromObject(View view, Object object)
    {
      // Each page object is the PhotoView itself, as instantiateItem returns it.
      return view == object;
    }
    
    public int getCount()
    {
      return PhotoBrowsingDialog.this.imageUrls == null ? 0 : PhotoBrowsingDialog.this.imageUrls.size();
    }
    
    public Object instantiateItem(ViewGroup container, int position)
    {
      // Positions past the list go to the base PagerAdapter instead of building a page.
      if (position >= getCount()) {
        return super.instantiateItem(container, position);
      }
      String imageUrl = PhotoBrowsingDialog.this.imageUrls.get(position);
      PhotoView photoView = new PhotoView(PhotoBrowsingDialog.this.context);
      photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener()
      {
        public void onOutsidePhotoTap(ImageView imageView)
        {
          PhotoBrowsingDialog.this.dismissCustomDialog();
        }
      });
      photoView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          PhotoBrowsingDialog.this.dismissCustomDialog();
        }
      });
      ImageBridge.loadImage(PhotoBrowsingDialog.this.context, imageUrl, -1, -1, -1, photoView);
      container.addView(photoView);
      return photoView;
    }
    
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
      // ViewPager passes the page it is showing, so currentView follows the visible photo for
      // saving.
      super.setPrimaryItem(container, position, object);
      if ((object instanceof PhotoView)) {
        PhotoBrowsingDialog.this.currentView = ((PhotoView)object);
      }
    }
  }
}
