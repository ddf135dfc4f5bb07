/*
 * Walks one long scenario through the customisation screens opened from the wrench menu, checking
 * after each change that MainActivity, still running underneath, shows it. AppRunner.follow turns
 * each recorded activity start into the next screen, and picture pick and crop results are fed
 * back through receiveResult on the home screen's shadow. The list stored under menu_sort in
 * PrefStore is read as the menu order, both to find the grid for a menu page and to check a drag.
 * touch sends raw motion events and idles after each one, so the drag code sees every step.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.ClipboardUtils;
import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.view.toolbar.MenuItem2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The wrench menu's custom tile leads to the home customisation (colour, logo, background,
 * reset) and to the menu order, whose saved order is the wrench menu's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomiseJobTest {
    /**
     * Reassigned at the restart midway through the test; tearDown stops the last one.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    /** Turns the wrench menu to a page and returns that page's grid. */
    private static GridView menuPage(Activity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mGridViewPager).findViewById(R.id.viewpager);
        // setCurrentItem can scroll smoothly, so the idle lets the pager settle before its
        // children are examined.
        pager.setCurrentItem(page);
        AppRunner.idle();
        // Grids are matched by their first item rather than by child index. With 10 tiles per
        // page, page 1 starts at item 10 of the stored order.
        String first = menuOrder(activity).get(page * 10).getTitleKey();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (first.equals(((MenuItem2) grid.getAdapter().getItem(0)).getTitleKey())) {
                return grid;
            }
        }
        // Thrown when no grid the pager holds starts with that item.
        throw new AssertionError("no page " + page);
    }

    @SuppressWarnings("unchecked")
    private static List<MenuItem2> menuOrder(Activity activity) {
        // Read from the store on every call, so it reflects the latest saved order; the raw
        // ArrayList class is why the cast is unchecked.
        return PrefStore.getInstance(activity, activity.getPackageName()).getObject("menu_sort", java.util.ArrayList.class);
    }

    private static void touch(View view, int action, float x, float y) {
        // x and y are in the coordinates of the view the event is sent to; the event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppRunner.idle();
    }

    @Test
    public void homeLooksAndMenuOrderAreCustomised() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        // A fresh start has the red-point badge pending; opening the custom screen must clear it
        // and hide img_red_point.
        assertTrue(ClipboardUtils.isRedPointPending(activity));

        // Wrench menu, second page, the custom tile.
        activity.findViewById(R.id.tools).performClick();
        AppRunner.idle();
        // The custom tile sits on the second page, and its slot is found by title key.
        GridView page = menuPage(activity, 1);
        int custom = -1;
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            if ("appmenu_custom".equals(((MenuItem2) page.getAdapter().getItem(i)).getTitleKey())) {
                custom = i;
            }
        }
        page.performItemClick(page.getChildAt(custom), custom, custom);
        CustomActivity customActivity = AppRunner.follow(CustomActivity.class);
        assertFalse(ClipboardUtils.isRedPointPending(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.img_red_point).getVisibility());

        // Light colour and no logo reach the tab button and the new-tab page.
        customActivity.findViewById(R.id.custom_home_entry).performClick();
        CustomHomeActivity home = AppRunner.follow(CustomHomeActivity.class);
        // rb_write picks the light colour, which is stored as custom_home_color false and turns
        // the main activity's tab counter white.
        home.findViewById(R.id.rb_write).performClick();
        AppRunner.idle();
        assertFalse(PrefsUtil.getBooleanOrDefault(activity, "custom_home_color", true));
        int white = activity.getResources().getColor(R.color.white);
        assertEquals(white, ((TextView) activity.findViewById(R.id.tab_center)).getCurrentTextColor());
        ((android.widget.CompoundButton) home.findViewById(R.id.custom_home_show_logo_sb)).setChecked(false);
        AppRunner.idle();
        // Turning the logo switch off hides tab_show_header in the main activity.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_show_header).getVisibility());

        // A picked and cropped picture becomes the home background.
        home.findViewById(R.id.custom_home_change_bg_rl).performClick();
        // The change-background row asks for a picture with ACTION_PICK; the result fed back
        // carries a media content URI.
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // The pick leads straight to a crop request whose output extra names the file the crop
        // should write.
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        cropped.getParentFile().mkdirs();
        // Plays the crop's part by writing a 90 by 160 JPEG to that output path before reporting
        // success.
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Success is reported with no data intent, so the app has to take the picture from the
        // output file.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null);
        AppRunner.idle();
        assertTrue(PrefsUtil.getBooleanOrDefault(activity, "custom_home_background", false));
        // The picture is kept as melsavio_root_bg.jpg in the files folder and set as the content
        // root's bitmap background.
        assertTrue(new File(activity.getFilesDir(), "melsavio_root_bg.jpg").exists());
        assertTrue(BrowserUiController.getInstance(activity).getContentRoot().getBackground() instanceof BitmapDrawable);
        // The next start shows it as the root's background.
        AppRunner.stop(controller);
        controller = AppRunner.start(AppRunner.launcherIntent());
        activity = controller.get();
        assertTrue(BrowserUiController.getInstance(activity).getContentRoot().getBackground() instanceof BitmapDrawable);
        // The customisation screens built earlier are still used below, and their changes must
        // reach this new main activity.
        AppRunner.openMenu(activity);

        // Reset brings back the dark colour, the logo and the plain background.
        home.findViewById(R.id.custom_home_reset_rl).performClick();
        // Reset asks for confirmation, and the latest dialog's OK button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppRunner.idle();
        // Each flag is read with the opposite default, so the check passes only if the reset
        // stored that value.
        assertTrue(PrefsUtil.getBooleanOrDefault(activity, "custom_home_color", false));
        assertFalse(PrefsUtil.getBooleanOrDefault(activity, "custom_home_background", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_show_header).getVisibility());
        assertFalse(BrowserUiController.getInstance(activity).getContentRoot().getBackground() instanceof BitmapDrawable);
        // A picture picked again but whose crop is cancelled changes nothing.
        home.findViewById(R.id.custom_home_change_bg_rl).performClick();
        pick = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // The crop request after the second pick is answered with RESULT_CANCELED, which must
        // leave the background flag off.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        AppRunner.idle();
        assertFalse(PrefsUtil.getBooleanOrDefault(activity, "custom_home_background", true));

        // The first menu item dragged by its handle below the next one is saved as the menu order.
        customActivity.findViewById(R.id.custom_menu_sort_entry).performClick();
        MenuSortActivity sort = AppRunner.follow(MenuSortActivity.class);
        // The item first in the stored order is the one dragged.
        String moved = menuOrder(activity).get(0).getTitleKey();
        RecyclerView list = (RecyclerView) sort.findViewById(R.id.dragList);
        View handle = list.getChildAt(0).findViewById(R.id.dragHandle);
        // The touch point is the horizontal middle of the first row's drag handle; row is that
        // first row's height.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        int row = list.getChildAt(0).getHeight();
        // Presses half a row down, moves in three half-row steps, and releases two rows down. For
        // a 100 px row, that is 50, then 100, 150 and 200, with the release at 200, past the
        // middle of the second row.
        touch(list, MotionEvent.ACTION_DOWN, x, row / 2f);
        for (int step = 1; step <= 3; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, row / 2f + step * row / 2f);
        }
        touch(list, MotionEvent.ACTION_UP, x, row * 2f);
        // The drop saves at once: the moved item is now second in the stored order and second on
        // the wrench menu's first page.
        assertEquals(moved, menuOrder(activity).get(1).getTitleKey());
        GridView first = menuPage(activity, 0);
        assertEquals(moved, ((MenuItem2) first.getAdapter().getItem(1)).getTitleKey());

        // A stored item whose names have no resource (one of another version) shows as a row.
        List<MenuItem2> order = menuOrder(activity);
        // A copy with an item whose title keys match no resource added first. The original order
        // is stored back once the sort screen has been built from the copy, so later menus are
        // unchanged.
        List<MenuItem2> stored = new java.util.ArrayList<>(order);
        stored.add(0, new MenuItem2("appmenu_gone", "appmenu_gone"));
        PrefStore.getInstance(activity, activity.getPackageName()).putList("menu_sort", stored);
        customActivity.findViewById(R.id.custom_menu_sort_entry).performClick();
        sort = AppRunner.follow(MenuSortActivity.class);
        PrefStore.getInstance(activity, activity.getPackageName()).putList("menu_sort", order);
        list = (RecyclerView) sort.findViewById(R.id.dragList);
        // The unknown item appears as the first row with an empty name.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
    }
}
