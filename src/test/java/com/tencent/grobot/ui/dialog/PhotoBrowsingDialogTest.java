/*
 * Shows PhotoBrowsingDialog over three 8x6 PNGs written to the files folder, opening at position
 * 1. The tests follow the page-indicator dots as the pager moves or the list changes, with default
 * and custom colours. They also save the shown image into the camera folder, with and without
 * storage permission.
 */
package com.tencent.grobot.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.TestSupport;
import com.tencent.grobot.common.FileUtils;
import com.tencent.grobot.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoBrowsingDialogTest {
    private Activity activity;
    private PhotoBrowsingDialog dialog;
    private final List<String> urls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GRobotApplication.getInstance().setCurrContext(activity);
        for (String path : new String[]{"photos/41/a.png", "photos/42/cat.png", "photos/43/c.png"}) {
            File png = new File(activity.getFilesDir(), path);
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            urls.add(png.getAbsolutePath());
        }
        dialog = new PhotoBrowsingDialog(activity);
        // Position 1 opens on photos/42/cat.png. The folder and file name of that image make up
        // the saved name checked in saved().
        dialog.setImagesAndShow(urls, 1);
    }

    @After
    public void tearDown() {
        dialog.dismiss();
        // Glide's shared instance is torn down, so image loads from one test do not carry into the
        // next.
        Glide.tearDown();
        TestSupport.reset();
    }

    /** Each dot's colour: "F" for dot_focus, "u" for dot_unfocus, else its hex value. */
    private String dots() {
        LinearLayout indicator = dialog.indicatorLayout;
        List<String> dots = new ArrayList<>();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            int color = ((GradientDrawable) indicator.getChildAt(i).getBackground()).getColor().getDefaultColor();
            dots.add(color == activity.getColor(R.color.dot_focus) ? "F"
                    : color == activity.getColor(R.color.dot_unfocus) ? "u" : Integer.toHexString(color));
        }
        return String.join(" ", dots);
    }

    private File saved() {
        return new File(FileUtils.getCameraDir(), "42cat.png");
    }

    @Test
    public void showsOneDotPerImageAndAPageChangeMovesTheFocus() {
        assertTrue(dialog.isShowing());
        // One dot per image, with the focus on the second.
        assertEquals("u F u", dots());
        dialog.photoViewPager.setCurrentItem(2);
        assertEquals("u u F", dots());
    }

    @Test
    public void aShorterListWithThePositionPastItsEndKeepsOnlyItsPages() {
        TestSupport.settle();
        // A one-image list with position 1 past its end leaves a single page and a single focused
        // dot.
        dialog.setImagesAndShow(urls.subList(0, 1), 1);
        TestSupport.settle();
        assertEquals(1, dialog.photoViewPager.getChildCount());
        assertEquals("F", dots());
    }

    @Test
    public void customDotColoursFollowTheFocusAndStayWithTheirDialog() {
        // The first colour marks the focused dot and the second the others, so after moving to
        // page 2 the dots read green, green, red.
        dialog.setDotImageColor("#FFFF0000", "#FF00FF00");
        dialog.photoViewPager.setCurrentItem(2);
        assertEquals("ff00ff00 ff00ff00 ffff0000", dots());

        dialog.dismiss();
        // A fresh dialog uses the default dot colours again, so custom colours stay with the
        // dialog that set them.
        dialog = new PhotoBrowsingDialog(activity);
        dialog.setImagesAndShow(urls, 0);
        assertEquals("F u u", dots());
    }

    @Test
    public void saveWritesTheShownImageToTheCameraFolder() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Waits until the shown image has been decoded, so the save click has a drawable to write.
        TestSupport.waitFor(() -> dialog.currentView != null && dialog.currentView.getDrawable() != null);

        dialog.saveBtn.performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.dialog_save_photo_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(saved().length() > 0);
    }

    @Test
    public void saveWithoutPermissionAsksForItAndWritesNothing() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.waitFor(() -> dialog.currentView != null && dialog.currentView.getDrawable() != null);

        dialog.saveBtn.performClick();
        // Without permission, the toast appears at once. The request, with code 100, is posted and
        // shows only after settling, and no file is written.
        assertEquals(activity.getString(R.string.need_open_album_permission), ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(saved().exists());
    }
}
