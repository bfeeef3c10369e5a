/*
 * Checks the static ViewUtils helpers, which read the context set on GRobotApplication. They cover
 * brand-specific notch detection, navigation-bar detection and dp, px and sp conversion. The hdpi
 * qualifier fixes density at 1.5, so every expected number can be worked out by hand.
 */
package com.tencent.grobot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.Display;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class ViewUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GRobotApplication.getInstance().setCurrContext(activity);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private int statusBarPx() {
        Resources res = activity.getResources();
        // Looks up the framework status-bar height by name, in pixels. On a notched Xiaomi,
        // getNotchSize is expected to equal this value in dp.
        return res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
    }

    @Test
    public void notchDependsOnTheBrandsOwnCheck() {
        // With the brand set to Xiaomi and no MIUI property, there is no notch and the size is 0.
        // Setting ro.miui.notch to "1" turns the notch on.
        ShadowBuild.setBrand("Xiaomi");
        assertFalse(ViewUtils.isNotchScreen());
        assertEquals(0, ViewUtils.getNotchSize());
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(ViewUtils.isNotchScreen());
        assertEquals(ViewUtils.px2dip(activity, statusBarPx()), ViewUtils.getNotchSize());

        // The MIUI property is still set, yet OPPO reports no notch until its own package-manager
        // feature is present. Each brand consults only its own signal.
        ShadowBuild.setBrand("OPPO");
        assertFalse(ViewUtils.isNotchScreen());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(ViewUtils.isNotchScreen());
        // 80px at density 1.5 is 53dp.
        assertEquals(53, ViewUtils.getNotchSize());

        // An unknown brand reports no notch even though both the Xiaomi and the OPPO signals are
        // still set.
        ShadowBuild.setBrand("Other");
        assertFalse(ViewUtils.isNotchScreen());
        assertEquals(0, ViewUtils.getNotchSize());
    }

    @Test
    public void navigationBarShowsWhenTheDisplayIsTallerThanTheWindowAndNoGestureKeyIsSet() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertFalse(ViewUtils.checkHasNavigationBar());
        // Once the real display is 72px taller than the window, that gap counts as a navigation
        // bar.
        shadowOf(display).setRealHeight(display.getHeight() + 72);
        assertTrue(ViewUtils.checkHasNavigationBar());

        ShadowBuild.setBrand("Xiaomi");
        assertTrue(ViewUtils.isNavigationBarShowing());
        assertTrue(ViewUtils.getNavHeight() > 0);
        // On Xiaomi, a force_fsg_nav_bar setting of 1 in Settings.Global hides the bar, and its
        // height drops to 0.
        Settings.Global.putInt(activity.getContentResolver(), "force_fsg_nav_bar", 1);
        assertFalse(ViewUtils.isNavigationBarShowing());
        assertEquals(0, ViewUtils.getNavHeight());
    }

    @Test
    public void conversionsRoundToTheNearestPixel() {
        // At density 1.5: 11dp is 16.5px, rounded to 17; 80px is 53.3dp, rounded to 53; 10sp is
        // 15px at the default font scale.
        assertEquals(17, ViewUtils.dip2px(activity, 11));
        assertEquals(53, ViewUtils.px2dip(activity, 80));
        assertEquals(15, ViewUtils.sp2px(activity, 10));
    }
}
