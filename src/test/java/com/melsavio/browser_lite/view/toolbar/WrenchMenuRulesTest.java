/*
 * Checks the rules beneath the wrench menu's tile actions: disabled page tiles on a blank page,
 * the colours and icons of toggle tiles, the page count for a short saved order, the toolbar
 * button's activated state, and the feedback form's empty check. Tiles are found through
 * GridViewPager by title key. The key's index in the menu items picks the grid page and the child
 * within it, and a grid not yet laid out is measured so it has children. The saved order sits in a
 * PrefStore under "menu_sort", which tearDown resets after each test.
 */
package com.melsavio.browser_lite.view.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.FeedbackActivity;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The rules the wrench menu's tiles rest on: page tiles on a blank page, the states the toggle tiles
 * show, the pages of a shortened menu, the toolbar button's state and the feedback form's check.
 */
@RunWith(RobolectricTestRunner.class)
public class WrenchMenuRulesTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
        // the order store outlives the test's app
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Putting null drops any short order, so the next test starts with the full menu of two
        // pages.
        PrefStore.getInstance(app, app.getPackageName()).put("menu_sort", null);
    }

    @Test
    public void onABlankPageThePageTilesAreDisabledAndKeepTheMenuOpen() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        AppRunner.openMenu(activity);
        // A disabled tile is recognised by its title's text colour matching the disabled colour
        // resource.
        int disabled = activity.getResources().getColor(R.color.wrench_menu_txt_disable);
        for (String key : new String[]{"appmenu_bookmark", "appmenu_switch_ua", "appmenu_lookup", "appmenu_share"}) {
            assertEquals(key, disabled, title(activity, key).getCurrentTextColor());
        }
        // Tapping disabled tiles shows no dialog and no find bar, and the menu stays open with the
        // tools button still activated.
        AppRunner.tapMenuTile(activity, "appmenu_share");
        AppRunner.tapMenuTile(activity, "appmenu_lookup");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.find_bar).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, menuRoot(activity).getVisibility());
        assertTrue(activity.findViewById(R.id.tools).isActivated());

        // The close control hides the menu root and clears the tools button's activated state.
        activity.findViewById(R.id.wrench_pager_menu_close_layout).performClick();
        AppRunner.idle();
        assertEquals(View.GONE, menuRoot(activity).getVisibility());
        assertFalse(activity.findViewById(R.id.tools).isActivated());
    }

    @Test
    public void theToggleTilesShowTheStateJustEntered() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("http://example.org/a");
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page A");
        // Toggle state is read back both from the title colour and from the icon's drawable
        // resource.
        int checked = activity.getResources().getColor(R.color.wrench_menu_txt_checked);
        int normal = activity.getResources().getColor(R.color.wrench_menu_txt_normal);

        AppRunner.openMenu(activity);
        assertEquals(normal, title(activity, "appmenu_switch_ua").getCurrentTextColor());
        AppRunner.tapMenuTile(activity, "appmenu_switch_ua");
        // Reopened before reading, so the tile shows the state the tap just set.
        AppRunner.openMenu(activity);
        assertEquals(checked, title(activity, "appmenu_switch_ua").getCurrentTextColor());
        assertEquals(R.drawable.wrench_pager_menu_pc_mode_check, iconRes(activity, "appmenu_switch_ua"));
        AppRunner.tapMenuTile(activity, "appmenu_switch_ua");
        assertFalse(AppRunner.currentTab(activity).getDesktopMode());

        AppRunner.tapMenuTile(activity, "appmenu_full_screen");
        assertEquals(R.drawable.wrench_pager_menu_full_screen_on, iconRes(activity, "appmenu_full_screen"));
        AppRunner.tapMenuTile(activity, "appmenu_full_screen");
        // A default of true means the false result comes from the stored value, not the fallback.
        assertFalse(PrefsUtil.getBooleanOrDefault(activity, "full_screen_mode", true));
        assertEquals(R.drawable.wrench_pager_menu_full_screen_off, iconRes(activity, "appmenu_full_screen"));

        // no images: always on (3) -> smart (1) -> always on again; the tile shows each new state
        PrefsUtil.putInt(activity, "image_state", 3);
        AppRunner.tapMenuTile(activity, "appmenu_not_picture");
        assertEquals(1, PrefsUtil.getInt(activity, "image_state"));
        assertEquals(checked, title(activity, "appmenu_not_picture").getCurrentTextColor());
        assertEquals(R.drawable.wrench_pager_menu_not_picture_check, iconRes(activity, "appmenu_not_picture"));
        // Lets pending main-looper work from the first tap run, so the second tap starts from
        // state 1.
        AppRunner.idle();
        AppRunner.tapMenuTile(activity, "appmenu_not_picture");
        assertEquals(3, PrefsUtil.getInt(activity, "image_state"));
        assertEquals(normal, title(activity, "appmenu_not_picture").getCurrentTextColor());
    }

    @Test
    public void aMenuOfOnePageBuildsAndGrowsBackToTwo() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        PrefStore store = PrefStore.getInstance(app, app.getPackageName());
        // Three tiles, all with the same icon key, make a menu whose pager builds one page and one
        // dot.
        ArrayList<MenuItem2> shortMenu = new ArrayList<>();
        for (String key : new String[]{"appmenu_history", "appmenu_about", "appmenu_custom"}) {
            shortMenu.add(new MenuItem2(key, "wrench_pager_menu_about"));
        }
        // Stored before the activity starts, so the menu is built from this order at launch.
        store.putList("menu_sort", shortMenu);
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();

        // Drains the launch intent so lastStarted reads the one the tile starts.
        shadowOf(activity).getNextStartedActivity();
        AppRunner.openMenu(activity);
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.mGridViewPager);
        assertEquals(1, pager.getPageCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.ll_dot)).getChildCount());

        // a longer order saved by the menu sort screen is shown on two pages
        store.put("menu_sort", null);
        WrenchMenu menu = BrowserUiController.getInstance(activity).getToolBar().getWrenchMenu();
        menu.refresh();
        assertEquals(2, pager.getPageCount());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.ll_dot)).getChildCount());
        AppRunner.tapMenuTile(activity, "appmenu_custom");
        assertEquals("com.melsavio.browser_lite.CustomActivity", lastStarted(activity));

        // Restoring the short order and refreshing shrinks the pager back to one page, and a tap
        // still reaches the right tile.
        store.putList("menu_sort", shortMenu);
        menu.refresh();
        assertEquals(1, pager.getPageCount());
        AppRunner.tapMenuTile(activity, "appmenu_about");
        assertEquals("com.melsavio.browser_lite.AboutActivity", lastStarted(activity));
    }

    @Test
    public void theFeedbackFormSendsOnlyText() {
        // setupActivity takes the form through create, start and resume.
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        // Submitting empty text shows the empty-feedback toast and keeps the form open; only text
        // in the content field gets the thanks toast and finishes it.
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("The menu is too slow");
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    private static String lastStarted(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, so a tap that starts nothing fails as a null comparison
        // instead of throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View menuRoot(Activity activity) {
        // The parent of wrench_pager_menu_main is the container whose visibility shows whether the
        // menu is open.
        return (View) activity.findViewById(R.id.wrench_pager_menu_main).getParent();
    }

    private static View tile(Activity activity, String key) {
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.mGridViewPager);
        int index = 0;
        // Linear search by title key; a key absent from the menu runs past the end and throws
        // IndexOutOfBoundsException.
        while (!pager.getMenuItems().get(index).getTitleKey().equals(key)) {
            index++;
        }
        // Integer division picks the page: if the page size were 8, index 10 would be child 10 % 8
        // = 2 on page 1.
        GridView grid = pager.getGridViews().get(index / pager.getPageSize());
        // A grid on a page not yet shown has no children; measuring and laying it out at 480 by
        // 400 pixels makes the adapter create them.
        if (grid.getChildCount() == 0) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 400);
        }
        return grid.getChildAt(index % pager.getPageSize());
    }

    private static TextView title(Activity activity, String key) {
        return (TextView) tile(activity, key).findViewById(R.id.txt_menu_name);
    }

    private static int iconRes(Activity activity, String key) {
        ImageView icon = (ImageView) tile(activity, key).findViewById(R.id.img_menu);
        // Returns the drawable resource the icon was created from, for comparison with the
        // expected state drawables.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
