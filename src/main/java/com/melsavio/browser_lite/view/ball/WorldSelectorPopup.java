/*
 * Builds and shows a popup above the ball listing each gesture's action and offering eight ball
 * styles. updateOrientation is the entry point: it runs buildContentView when orientation changes
 * and reopens a visible popup. The content view's layout listener calls it again, so a rotation
 * while the popup is open rebuilds it. buildContentView must run before showSelector, which
 * measures contentView. Clicking a gesture row opens the setting layout for that gesture; clicking
 * a style icon swaps the ball image and saves the choice.
 */
package com.melsavio.browser_lite.view.ball;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.view.PopupWindowHelper;

public class WorldSelectorPopup implements View.OnClickListener, View.OnLayoutChangeListener {

    public interface OnActionSelectedListener {
        public void onActionSelected(String actionType, String action);
    }

    /**
     * The position of an id here is the style index, matched by position with joystickDrawables;
     * both arrays have eight entries.
     */
    private static final int[] selectorIconIds = {R.id.world_selector_ic1, R.id.world_selector_ic2, R.id.world_selector_ic3, R.id.world_selector_ic4,
            R.id.world_selector_ic5, R.id.world_selector_ic6, R.id.world_selector_ic7, R.id.world_selector_ic8};

    private static final int[] joystickDrawables = {R.drawable.world_joystick,
            R.drawable.world_joystick02,
            R.drawable.world_joystick03,
            R.drawable.world_joystick04,
            R.drawable.world_joystick05,
            R.drawable.world_joystick06,
            R.drawable.world_joystick07,
            R.drawable.world_joystick08};

    private Context context;
    private View ballView;
    private  View contentView;
    private View selectedIcon;
    /**
     * Made in the constructor and given to each rebuilt setting layout.
     */
    public OnActionSelectedListener listener;
    private TextView upLabel;
    private TextView singleTapLabel;
    private TextView doubleTapLabel;
    private WorldSelectorSettingLayout settingLayout;

    private PopupWindowHelper popup;
    /**
     * Starts at 0, Configuration.ORIENTATION_UNDEFINED, so the first updateOrientation always
     * builds the content.
     */
    private int orientation;

    /**
     * The popup shows above ballView and restyles it. A gesture's new action is written into its
     * label at once.
     */
    public WorldSelectorPopup(Context context, View ballView) {
        this.context = context;
        this.ballView = ballView;
        listener = new OnActionSelectedListener() {
            @Override
            public void onActionSelected(String actionType, String action) {
                // Double tap is the fallback: any actionType other than drag up or single tap
                // updates the double tap label.
                TextView label = doubleTapLabel;
                int nameId = R.string.world_selector_double_tap;
                if (TapActionStore.WORLD_DRAG_UP.equals(actionType)) {
                    label = upLabel;
                    nameId = R.string.world_selector_up;
                } else if (TapActionStore.WORLD_SINGLE_TAP.equals(actionType)) {
                    label = singleTapLabel;
                    nameId = R.string.world_selector_single_tap;
                }
                // Uses the same two-colour format as buildContentView: gesture name first, action
                // text second.
                label.setText(Html.fromHtml(String.format("<font color='#2589de'>%1$s</font> <font color='#797979'>%2$s</font>", WorldSelectorPopup.this.context.getString(nameId), action)));
            }
        };
    }

    /**
     * An unchanged orientation does nothing. A visible popup is dismissed, rebuilt and shown again
     * 100 ms later through ballView; a hidden one is only rebuilt.
     */
    public void updateOrientation(int newOrientation) {
        if (this.orientation != newOrientation) {
            this.orientation = newOrientation;
            if(isSelectorShowing()) {
                hideSelector(false);
                buildContentView();
                ballView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSelector(false);
                    }
                },100L);

            }else {
                buildContentView();
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs on every layout of contentView but only does work when the orientation differs from
        // the stored one.
        updateOrientation(context.getResources().getConfiguration().orientation);

    }

    private void buildContentView() {
        //弹框layout添加，
        if( orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView= LayoutInflater.from(context).inflate(R.layout.world_selector_layout_landscape, null);
        } else {
            contentView= LayoutInflater.from(context).inflate(R.layout.world_selector_layout, null);
        }
        // Each rebuild registers this object on the new view, keeping rotation detection alive.
        contentView.addOnLayoutChangeListener(this);
        settingLayout = contentView.findViewById(R.id.world_selector_setting_layout);

        settingLayout.setActionSelectorListener(listener);
        // Starts hidden; the dismiss listener hides it again each time the popup closes.
        settingLayout.setVisibility(View.GONE);
        upLabel = contentView.findViewById(R.id.world_selector_text_up);
        String htmlUpText = String.format("<font color='#2589de'>%1$s</font> <font color='#797979'>%2$s</font>",  context.getString(R.string.world_selector_up), settingLayout.getActionLabel(TapActionStore.WORLD_DRAG_UP));
        upLabel.setText(Html.fromHtml(htmlUpText));
        singleTapLabel = contentView.findViewById(R.id.world_selector_text_single_tap);
        String htmlSingleTapText = String.format("<font color='#2589de'>%1$s</font> <font color='#797979'>%2$s</font>",  context.getString(R.string.world_selector_single_tap), settingLayout.getActionLabel(TapActionStore.WORLD_SINGLE_TAP));
        singleTapLabel.setText(Html.fromHtml(htmlSingleTapText));
        doubleTapLabel = contentView.findViewById(R.id.world_selector_text_double_tap);
        String htmlDoubleTapText = String.format("<font color='#2589de'>%1$s</font> <font color='#797979'>%2$s</font>",  context.getString(R.string.world_selector_double_tap), settingLayout.getActionLabel(TapActionStore.WORLD_DOUBLE_TAP));
        doubleTapLabel.setText(Html.fromHtml(htmlDoubleTapText));
        TextView textView = contentView.findViewById(R.id.world_selector_text_long_press);
        String htmlLongPressText = String.format("<font color='#2589de'>%1$s</font> <font color='#797979'>%2$s</font>",  context.getString(R.string.world_selector_long_press),  context.getString(R.string.world_selector_long_press_desp));
        textView.setText(Html.fromHtml(htmlLongPressText));
        contentView.findViewById(R.id.world_selector_ic1).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic2).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic3).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic4).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic5).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic6).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic7).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_ic8).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_layout_up).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_layout_single_tap).setOnClickListener(this);
        contentView.findViewById(R.id.world_selector_layout_double_tap).setOnClickListener(this);
        // The saved style defaults to 0. An index outside 0 to 7 selects no icon, and selectedIcon
        // keeps its previous value.
        final int savedStyleIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(TapActionStore.WORLD_STYLE_INDEX, 0);
        int iconId;
        for (int i = 0, len = selectorIconIds.length; i < len; i++) {
            iconId = selectorIconIds[i];
            if (i == savedStyleIndex) {
                selectedIcon = contentView.findViewById(iconId);
                selectedIcon.setSelected(true);
            } else {
                contentView.findViewById(iconId).setSelected(false);
            }
        }
    }

    public void showSelector(boolean animated) {
        if(popup == null) {
            popup = new PopupWindowHelper();
        }

        // Resource sizes act as minimums and are raised below to fit the measured content.
        int defaultPopupWidth = 0;
        int defaultPopupHeight = 0;
        //弹框大小，会根据横竖屏会有改变
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultPopupWidth = context.getResources().getDimensionPixelSize(R.dimen.world_selector_landscape_width);
            defaultPopupHeight = context.getResources().getDimensionPixelSize(R.dimen.world_selector_landscape_height);
        }else {
            defaultPopupWidth = context.getResources().getDimensionPixelSize(R.dimen.world_selector_portrait_width);
            defaultPopupHeight = context.getResources().getDimensionPixelSize(R.dimen.world_selector_portrait_height);
        }
        // measure(0,0) passes UNSPECIFIED specs, so the content reports its natural size.
        contentView.measure(0,0);
        int measuredWidth = contentView.getMeasuredWidth();
        int measuredHeight = contentView.getMeasuredHeight();
        defaultPopupWidth = Math.max(defaultPopupWidth, measuredWidth);
        defaultPopupHeight = Math.max(defaultPopupHeight, measuredHeight);
        popup.init(defaultPopupWidth,defaultPopupHeight,true);
        // Offsets given with ballView as anchor. Example: a 600×400 popup over a 120×120 ball
        // gives X -240 and Y -520.
        int displayY = -(defaultPopupHeight + ballView.getHeight());
        int displayX = -(defaultPopupWidth - ballView.getWidth())/2;
        try {
            popup.show(ballView, contentView, displayX, displayY, null, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the popup hides the setting layout, so the next show starts on the
                    // gesture list.
                    settingLayout.setVisibility(View.GONE);
                }
            });
        }catch(Exception ex) {}
    }

    /**
     * Does nothing until showSelector has created the helper.
     */
    public void hideSelector(boolean animated) {
        if (popup != null) {
            popup.dismiss();
            settingLayout.setVisibility(View.GONE);
        }
    }

    public boolean isSelectorShowing() {
        return popup != null ? popup.isShowing() : false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Gesture rows are handled in the switch; any other id falls through to the style icon
        // search.
        boolean handled = true;

        switch (id) {
            case R.id.world_selector_layout_up:
                settingLayout.setAction(TapActionStore.WORLD_DRAG_UP);
                break;
            case R.id.world_selector_layout_single_tap:
                settingLayout.setAction(TapActionStore.WORLD_SINGLE_TAP);
                break;
            case R.id.world_selector_layout_double_tap:
                settingLayout.setAction(TapActionStore.WORLD_DOUBLE_TAP);
                break;
            default:
                handled = false;
        }

        if (handled) {
            return;
        }

        // The index of the clicked id is the style index; the old selection is cleared before the
        // new one is marked.
        for (int i = 0, len = selectorIconIds.length; i < len; i++) {
            if (selectorIconIds[i] == id) {
                if (selectedIcon != null) {
                    selectedIcon.setSelected(false);
                }
                v.setSelected(true);
                selectedIcon = v;
                applyStyle(i);
                StatsHelper.logEvent("key_ball_left_successful");
            }
        }
    }

    /**
     * Replaces the ball image with the style's drawable and saves the index; ballView must be an
     * ImageView for the cast.
     */
    private void applyStyle(int styleIndex) {
        final int countStyle = joystickDrawables.length;

        if (styleIndex < 0 || styleIndex > countStyle) {
            return;
        }

        int imgId = joystickDrawables[styleIndex];
        ((ImageView)ballView).setImageResource(imgId);
        // Saved under WORLD_STYLE_INDEX, which buildContentView and getSavedStyleDrawable read.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(TapActionStore.WORLD_STYLE_INDEX, styleIndex)
                .commit();
    }

    /**
     * An absent key reads as 0, and an out-of-range index also falls back to the first style's
     * drawable.
     */
    public static final int getSavedStyleDrawable(Context context) {
        int styleIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt(TapActionStore.WORLD_STYLE_INDEX, 0);

        if (styleIndex >= 0 && styleIndex < joystickDrawables.length) {
            return joystickDrawables[styleIndex];
        }
        else {
            return R.drawable.world_joystick;
        }
    }
}
