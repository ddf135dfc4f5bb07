/*
 * Checks TapActionStore, which keeps one stored action per ball gesture in the default shared
 * preferences, and WorldSelectorSettingLayout, the picker panel that reads and writes those
 * values. The picker is inflated from its layout, with no activity around it.
 */
package com.melsavio.browser_lite.view.ball;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.melsavio.browser_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the ball's actions rest on: what each gesture does before the user chooses, and what
 * the action picker stores for a choice.
 */
@RunWith(RobolectricTestRunner.class)
public class BallActionRulesTest {

    @Test
    public void eachGestureStartsWithItsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so loadAction returns each gesture's own default.
        assertEquals(TapActionStore.ACTION_BACK_HOME, TapActionStore.loadAction(context, TapActionStore.WORLD_SINGLE_TAP));
        assertEquals(TapActionStore.ACTION_FOCUS_ADDRESS_BAR, TapActionStore.loadAction(context, TapActionStore.WORLD_DOUBLE_TAP));
        assertEquals(TapActionStore.ACTION_SCROLL_TOP, TapActionStore.loadAction(context, TapActionStore.WORLD_DRAG_UP));
        // the default is written back, so it is what the picker shows
        assertEquals(TapActionStore.ACTION_BACK_HOME,
                PreferenceManager.getDefaultSharedPreferences(context).getInt(TapActionStore.WORLD_SINGLE_TAP, -1));
    }

    @Test
    public void thePickerStoresTheRowTappedForItsGestureAndReportsItsLabel() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflating the layout directly gives the panel without opening the popup that normally
        // holds it.
        View content = LayoutInflater.from(context).inflate(R.layout.world_selector_layout, null);
        WorldSelectorSettingLayout panel = (WorldSelectorSettingLayout) content.findViewById(R.id.world_selector_setting_layout);
        final String[] reported = new String[2];
        panel.setActionSelectorListener(new WorldSelectorPopup.OnActionSelectedListener() {
            @Override
            public void onActionSelected(String actionType, String action) {
                reported[0] = actionType;
                reported[1] = action;
            }
        });

        // setAction shows the panel for one gesture and marks the action stored for it.
        panel.setAction(TapActionStore.WORLD_DOUBLE_TAP);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // the stored default is the one marked
        assertEquals(View.VISIBLE, panel.findViewById(R.id.world_selector_setting_focus_to_address_bar_img).getVisibility());

        // A row tap saves its action for the gesture that was set.
        panel.findViewById(R.id.world_selector_setting_scroll_top_layout).performClick();
        assertEquals(TapActionStore.ACTION_SCROLL_TOP, TapActionStore.loadAction(context, TapActionStore.WORLD_DOUBLE_TAP));
        assertEquals(TapActionStore.WORLD_DOUBLE_TAP, reported[0]);
        // The listener gets the gesture key and the row's label string, not the action's stored
        // value.
        assertEquals(context.getString(R.string.world_selector_scroll_top), reported[1]);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.world_selector_setting_scroll_top_img).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.world_selector_setting_focus_to_address_bar_img).getVisibility());
        // The panel hides itself once a choice has been made.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
