/*
 * Shows the list of actions one gesture (drag up, single tap or double tap) can trigger and lets
 * the user pick one. setAction loads the stored choice for a gesture key from TapActionStore,
 * marks that row, sets the description and icon, and slides the panel in. Clicking a row saves and
 * reports the choice, notifies the listener with the option's label and slides the panel out; the
 * back icon slides it out without saving. Views are found in onFinishInflate, so the layout must
 * be inflated from XML before any other method is used.
 */
package com.melsavio.browser_lite.view.ball;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

public class WorldSelectorSettingLayout extends LinearLayout implements View.OnClickListener{
    private Context context;
    /**
     * Holds the option currently marked; onClick overwrites it and saves it for the gesture in
     * action.
     */
    private int selectedOption;
    /**
     * Gesture key set by setAction; onClick saves under this key, so setAction must run before a
     * row can be clicked.
     */
    private String action;

    private TextView notActionText;
    private TextView pageDownText;
    private TextView backHomeText;
    private TextView focusAddressBarText;
    private TextView bookmarkText;
    private TextView bookmarkListText;
    private TextView scrollTopText;

    private ImageView notActionImg;
    private ImageView pageDownImg;
    private ImageView backHomeImg;
    private ImageView focusAddressBarImg;
    private ImageView bookmarkImg;
    private ImageView bookmarkListImg;
    private ImageView scrollTopImg;
    private TextView describeText;

    private WorldSelectorPopup.OnActionSelectedListener actionSelectorListener = null;

    /**
     * Both colours are resolved once in the constructor and reused by every highlight change.
     */
    private int checkedTextColor ;
    private int uncheckedTextColor;

    public WorldSelectorSettingLayout(Context context) {
        this(context,null);
    }

    public WorldSelectorSettingLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public WorldSelectorSettingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checkedTextColor = getResources().getColor(R.color.world_selector_setting_check_text_color);
        uncheckedTextColor = getResources().getColor(R.color.wrench_pager_menu_item_text_color);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Assigned here rather than in the constructor, so setAction and getActionLabel pass a
        // null context to TapActionStore if they run before inflation finishes.
        context = getContext();
        bindViews();
    }

    /**
     * Every option row shares this view as its click listener and onClick tells the rows apart by
     * id; the back image gets its own listener because it only hides the panel.
     */
    private void bindViews() {
        notActionText = findViewById(R.id.world_selector_setting_not_action_text);
        pageDownText = findViewById(R.id.world_selector_setting_page_down_text);
        backHomeText = findViewById(R.id.world_selector_setting_back_home_text);
        focusAddressBarText = findViewById(R.id.world_selector_setting_focus_to_address_bar_text);
        bookmarkText = findViewById(R.id.world_selector_setting_bookmark_text);
        bookmarkListText = findViewById(R.id.world_selector_setting_bookmark_list_text);
        scrollTopText=findViewById(R.id.world_selector_setting_scroll_top_text);

        notActionImg = findViewById(R.id.world_selector_setting_not_action_img);
        pageDownImg = findViewById(R.id.world_selector_setting_page_down_img);
        backHomeImg = findViewById(R.id.world_selector_setting_back_home_img);
        focusAddressBarImg = findViewById(R.id.world_selector_setting_focus_to_address_bar_img);
        bookmarkImg = findViewById(R.id.world_selector_setting_bookmark_img);
        bookmarkListImg = findViewById(R.id.world_selector_setting_bookmark_list_img);
        describeText=findViewById(R.id.world_selector_setting_describe);
        scrollTopImg=findViewById(R.id.world_selector_setting_scroll_top_img);

        findViewById(R.id.world_selector_setting_not_action_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_page_down_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_back_home_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_focus_to_address_bar_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_bookmark_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_bookmark_list_layout).setOnClickListener(this);
        findViewById(R.id.world_selector_setting_scroll_top_layout).setOnClickListener(this);

        findViewById(R.id.world_selector_setting_back_img).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLayout();
            }
        });
    }

    public void setAction(String action){
        this.action = action;
        // The stored value is marked as is; a value that matches none of the cases in
        // highlightOption leaves every row unmarked.
        selectedOption = TapActionStore.loadAction(context,this.action);
        highlightOption(selectedOption);
        int resId;
        int resIcon;
        // Any key other than drag up and single tap, double tap included, falls through to the
        // double-tap text and icon.
        if(this.action.equals(TapActionStore.WORLD_DRAG_UP)){
            resId=R.string.world_selector_up_action_describe;
            resIcon=R.drawable.world_selector_setting_up_icon;
        }else if(this.action.equals(TapActionStore.WORLD_SINGLE_TAP)){
            resId=R.string.world_selector_single_tap_action_describe;
            resIcon=R.drawable.world_selector_setting_single_tap_icon;
        }else{
            resId=R.string.world_selector_double_tap_action_describe;
            resIcon=R.drawable.world_selector_setting_double_tap_icon;
        }
        describeText.setText(resId);
        Drawable drawable=context.getResources().getDrawable(resIcon);
        // setCompoundDrawables draws using the drawable's own bounds, so without them the icon
        // would have zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        describeText.setCompoundDrawables(drawable,null,null,null);
        // Slides in from the right; hideLayout runs the matching slide out.
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_in));
        setVisibility(View.VISIBLE);
    }

    private void hideLayout(){
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_out));
        setVisibility(View.GONE);
    }

    /**
     * All rows are reset first so that at most one row is ever shown as selected.
     */
    public void highlightOption(int option) {
        resetHighlights();
        switch (option) {
            case TapActionStore.ACTION_NOT_HANDLER:
                notActionText.setTextColor(checkedTextColor);
                notActionImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_PAGE_DOWN:
                pageDownText.setTextColor(checkedTextColor);
                pageDownImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_BACK_HOME:
                backHomeText.setTextColor(checkedTextColor);
                backHomeImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_FOCUS_ADDRESS_BAR:
                focusAddressBarText.setTextColor(checkedTextColor);
                focusAddressBarImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_ADD_BOOKMARKS:
                bookmarkText.setTextColor(checkedTextColor);
                bookmarkImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_OPEN_BOOKMARKS:
                bookmarkListText.setTextColor(checkedTextColor);
                bookmarkListImg.setVisibility(View.VISIBLE);
                break;
            case TapActionStore.ACTION_SCROLL_TOP:
                scrollTopText.setTextColor(checkedTextColor);
                scrollTopImg.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void resetHighlights() {
        notActionText.setTextColor(uncheckedTextColor);
        pageDownText.setTextColor(uncheckedTextColor);
        backHomeText.setTextColor(uncheckedTextColor);
        focusAddressBarText.setTextColor(uncheckedTextColor);
        bookmarkText.setTextColor(uncheckedTextColor);
        bookmarkListText.setTextColor(uncheckedTextColor);
        scrollTopText.setTextColor(uncheckedTextColor);

        notActionImg.setVisibility(View.GONE);
        pageDownImg.setVisibility(View.GONE);
        backHomeImg.setVisibility(View.GONE);
        focusAddressBarImg.setVisibility(View.GONE);
        bookmarkImg.setVisibility(View.GONE);
        bookmarkListImg.setVisibility(View.GONE);
        scrollTopImg.setVisibility(View.GONE);
    }

    /**
     * Unlike setAction, this fills in each gesture's default. Example: drag up with nothing saved
     * loads ACTION_DEFAULT and becomes ACTION_PAGE_DOWN, so the page-down label is returned; a key
     * that is none of the three keeps ACTION_DEFAULT and gets the fallback label from
     * getOptionLabel.
     */
    public String getActionLabel(String action){
        int option = TapActionStore.loadAction(context,action);
        // -1 means nothing saved yet: use the default for this gesture
        if(option == TapActionStore.ACTION_DEFAULT){
            if(action.equals(TapActionStore.WORLD_DRAG_UP)||action.equals(TapActionStore.WORLD_SINGLE_TAP)){
                option = TapActionStore.ACTION_PAGE_DOWN;
            }else if(action.equals(TapActionStore.WORLD_DOUBLE_TAP)){
                option = TapActionStore.ACTION_FOCUS_ADDRESS_BAR;
            }
        }
        return getOptionLabel(option);
    }

    public void setActionSelectorListener(WorldSelectorPopup.OnActionSelectedListener actionSelectorListener) {
        this.actionSelectorListener = actionSelectorListener;
    }

    @Override
    public void onClick(View view) {
        // A view id matching none of these cases keeps the previous selectedOption, which is still
        // saved below.
        switch (view.getId()){
            case R.id.world_selector_setting_not_action_layout:
                selectedOption = TapActionStore.ACTION_NOT_HANDLER;
                break;
            case R.id.world_selector_setting_page_down_layout:
                selectedOption = TapActionStore.ACTION_PAGE_DOWN;
                break;
            case R.id.world_selector_setting_back_home_layout:
                selectedOption = TapActionStore.ACTION_BACK_HOME;
                break;
            case R.id.world_selector_setting_focus_to_address_bar_layout:
                selectedOption = TapActionStore.ACTION_FOCUS_ADDRESS_BAR;
                break;
            case R.id.world_selector_setting_scroll_top_layout:
                selectedOption = TapActionStore.ACTION_SCROLL_TOP;
                break;
            case R.id.world_selector_setting_bookmark_layout:
                selectedOption = TapActionStore.ACTION_ADD_BOOKMARKS;
                break;
            case R.id.world_selector_setting_bookmark_list_layout:
                selectedOption = TapActionStore.ACTION_OPEN_BOOKMARKS;
                break;
        }
        TapActionStore.reportAction(getContext(),action,true);
        // Saved before the listener runs, so the stored value is already updated when
        // onActionSelected is called.
        TapActionStore.saveAction(context,action,selectedOption);
        highlightOption(selectedOption);
        if(actionSelectorListener!=null){
            actionSelectorListener.onActionSelected(action,getOptionLabel(selectedOption));
        }
        hideLayout();
    }

    /**
     * Any value not listed, ACTION_DEFAULT included, gets the same label as "no action".
     */
    public String getOptionLabel(int value) {
        String result;
        switch (value) {
            case TapActionStore.ACTION_NOT_HANDLER:
                result = getResources().getString(R.string.world_selector_not_action);
                break;
            case TapActionStore.ACTION_PAGE_DOWN:
                result = getResources().getString(R.string.world_selector_page_down);
                break;
            case TapActionStore.ACTION_BACK_HOME:
                result = getResources().getString(R.string.world_selector_back_home);
                break;
            case TapActionStore.ACTION_FOCUS_ADDRESS_BAR:
                result = getResources().getString(R.string.world_selector_focus_to_address_bar);
                break;
            case TapActionStore.ACTION_ADD_BOOKMARKS:
                result = getResources().getString(R.string.world_selector_bookmark);
                break;
            case TapActionStore.ACTION_OPEN_BOOKMARKS:
                result = getResources().getString(R.string.world_selector_bookmark_list);
                break;
            case TapActionStore.ACTION_SCROLL_TOP:
                result = getResources().getString(R.string.world_selector_scroll_top);
                break;
            default:
                result = getResources().getString(R.string.world_selector_not_action);
                break;
        }
        return result;
    }
}
