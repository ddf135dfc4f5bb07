/*
 * Stores the action for each ball gesture as an int in the default SharedPreferences, keyed by the
 * gesture constants, and reports it to stats. loadAction fills in and saves a default on first
 * read. reportAction goes through loadAction, so reporting an unset gesture also saves its
 * default.
 */
package com.melsavio.browser_lite.view.ball;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import com.melsavio.browser_lite.stats.StatsHelper;

public class TapActionStore {
	/**
	 * Gesture names double as preference keys. WORLD_STYLE_INDEX holds the ball style index
	 * instead of an action.
	 */
	public static final String WORLD_SINGLE_TAP = "WorldSingleTap";
	public static final String WORLD_DOUBLE_TAP = "WorldDoubleTap";
    public static final String WORLD_DRAG_UP = "WorldDragUp";
    public static final String WORLD_STYLE_INDEX = "WorldStyleIndex";

	/**
	 * ACTION_DEFAULT marks an unsaved key when read back; loadAction replaces it before saving, so
	 * it never stores it.
	 */
	public static final int ACTION_DEFAULT = -1;
	public static final int ACTION_NOT_HANDLER = 1;
	public static final int ACTION_PAGE_DOWN = 2;
	public static final int ACTION_BACK_HOME = 3;
	public static final int ACTION_FOCUS_ADDRESS_BAR = 4;
	public static final int ACTION_ADD_BOOKMARKS = 5;
	public static final int ACTION_OPEN_BOOKMARKS = 6;
	public static final int ACTION_SCROLL_TOP = 7;

	public static void saveAction(Context context, String actionType, int action) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously on the calling thread.
		preferences.edit().putInt(actionType, action).commit();
	}
	/**
	 * A missing value is replaced by the gesture's default and written back. Single tap defaults
	 * to back home, double tap to focus address bar, and any other key to scroll top.
	 */
	public static int loadAction(Context context, String actionType) {
		int ret = PreferenceManager.getDefaultSharedPreferences(context).getInt(actionType, ACTION_DEFAULT);
		// Example: a first read of WORLD_DRAG_UP finds nothing, gets ACTION_SCROLL_TOP and saves
		// it, so later reads skip this branch.
		if (ret == ACTION_DEFAULT) {
			if(actionType.equals(WORLD_SINGLE_TAP)) {
				ret = ACTION_BACK_HOME;
			}else if(actionType.equals(WORLD_DOUBLE_TAP)) {
				ret = ACTION_FOCUS_ADDRESS_BAR;
			}else {
				ret = ACTION_SCROLL_TOP;
			}
			saveAction(context, actionType, ret);
		}
		return ret;
	}

    public static void reportAction(Context context, String actionType, boolean isChanged) {
        HashMap<String, String> params = new HashMap<>();
        // Any key other than single or double tap is reported as drag_up.
        String key = "";
        if(actionType.equals(TapActionStore.WORLD_SINGLE_TAP)) {
            key = "single_tap";
        }else if(actionType.equals(TapActionStore.WORLD_DOUBLE_TAP)) {
            key = "double_tap";
        }else {
            key = "drag_up";
        }
        int tag = TapActionStore.loadAction(context, actionType);
        // The value starts as page_down, so a stored action matching no case below is reported as
        // page_down.
        String value = "page_down";
        switch (tag) {
            case TapActionStore.ACTION_PAGE_DOWN:
                value = "page_down";
                break;
            case TapActionStore.ACTION_BACK_HOME:
                value = "back_home";
                break;
            case TapActionStore.ACTION_ADD_BOOKMARKS:
                value = "add_bookmark";
                break;
            case TapActionStore.ACTION_OPEN_BOOKMARKS:
                value = "bookmark_list";
                break;
            case TapActionStore.ACTION_FOCUS_ADDRESS_BAR:
                value = "focus_to_address_bar";
                break;
            case TapActionStore.ACTION_NOT_HANDLER:
                value = "not_action";
                break;
            case ACTION_SCROLL_TOP:
                value = "bookmark_list";
                break;
        }
        params.put(key,value);
        // isChanged picks the event name, setting versus perform; BallController passes false.
        StatsHelper.logEventWithParams(context, isChanged ? "world_setting" : "world_perform", params, 10);
    }

}
