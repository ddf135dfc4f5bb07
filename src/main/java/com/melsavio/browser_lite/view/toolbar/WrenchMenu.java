/*
 * Drives a slide-up browser menu panel made of a paged grid of menu items, a user header, and
 * close, settings and quit controls, all found inside a root view. bindView must run before show,
 * hide or refresh: it builds the grid pages and wires the fixed buttons. show and hide animate the
 * panel and fade a dim backdrop, and the animating flag makes hide ignore calls while an animation
 * runs. Grid taps resolve an item key to a string resource and dispatch in handleMenuItem, which
 * logs a stats event, acts through the browser console, UI controller or preferences, then usually
 * hides the panel and refreshes the grid adapter. The no-image item cycles a stored image_state
 * among 1, 2 and 3 and reloads the tab when the derived WebView image preference flips.
 */
package com.melsavio.browser_lite.view.toolbar;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.manager.AccountManager;
import com.melsavio.browser_lite.AboutActivity;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.CustomActivity;
import com.melsavio.browser_lite.FeedbackActivity;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.OnToggleListener;
import com.melsavio.browser_lite.PermissionManager;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.ScannerActivity;
import com.melsavio.browser_lite.WebViewSettingsManager;
import com.melsavio.browser_lite.bookmark.UserCenterActivity;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.view.BrowsingDataRemover;
import com.melsavio.browser_lite.view.share.ShareHelper;
import com.melsavio.browser_lite.util.ToastUtils;

/**
 * The context is cast to Activity on most item paths, so it has to be the hosting activity; no
 * views are held until bindView runs.
 */
public class WrenchMenu implements View.OnClickListener {

    /**
     * Item sizes in pixels, public and static, rewritten by every constructor call to 70 dp
     * converted with that call's context.
     */
    public static int itemWidth;
    public static int itemHeight;

    private View rootView;

    private Context context;

    /**
     * Heights for the centre area, chosen by setCenterHeight; static, so the last constructed
     * instance sets them for all. 86 + 64 + 15 sums to 165 dp, the same figure as expandedHeight,
     * so both convert to the same pixel value.
     */
    private static int collapsedHeight;
    private static int expandedHeight;
    private GridViewPager gridViewPager;
    private View centerLayout;
    private ImageView userIconView;
    private TextView userNameView;
    private View mainMenuView;
    private View menuButton;
    //正在执行动画
    private boolean animating;


    /**
     * Only converts dp sizes to pixels here; no views are looked up until bindView.
     */
    public WrenchMenu(Context context) {
        this.context = context;
        collapsedHeight = AppUtils.dpToPx(context, 86 + 64 + 15);
        expandedHeight = AppUtils.dpToPx(context, 165);
        itemWidth = AppUtils.dpToPx(context, 70);
        itemHeight = AppUtils.dpToPx(context, 70);
    }

    public void bindView(final View root) {
        rootView = root;
        gridViewPager = rootView.findViewById(R.id.mGridViewPager);
        // Ten items per page; the chain sets the page size and click listener and then builds the
        // pages.
        gridViewPager.setPageSize(10).setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position, int realPosition, String itemKey, View itemView) {
                MenuViewHolder holder = null;
                if (itemView != null) {
                    holder = (MenuViewHolder) itemView.getTag();
                }
                handleMenuItem(itemKey, holder);
            }
        }).buildPages();
        //add listener
        setupViews();

    }

    /**
     * gridViewPager is null-checked, but updateUserInfo writes to views found in setupViews, so
     * bindView must already have run.
     */
    public void refresh() {
        if (gridViewPager != null) {
            gridViewPager.refresh();
        }
        updateUserInfo();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Maps the item key to a string resource id and runs that item's action; afterwards it hides
     * the panel without animation unless hideMenu was cleared, then refreshes the grid so item
     * states such as icons and tags are redrawn.
     */
    private void handleMenuItem(final String titleKey, final MenuViewHolder holder) {
        boolean hideMenu = true;// 默认点击完成后隐藏
        BrowserConsole mConsole = BrowserConsole.getInstance(context);
        String url = BrowserConsole.getInstance(context).getCurrentTabUrl();
        // A null URL is not equal to about:blank, so it counts as a loaded page here.
        boolean isPageLoad = !TextUtils.equals(url, "about:blank");
        // getIdentifier returns 0 for a key with no matching string, which lands in default and
        // only hides the panel and refreshes the grid.
        switch (context.getResources().getIdentifier(titleKey, "string", context.getPackageName())) {
            case R.string.appmenu_lookup://页内搜索
                StatsHelper.logEvent("key_menu_search");
                if (AppUtils.isPageLoaded(context)) {
                    BrowserUiController.getInstance((Activity) context).getFindBar().startFind();
                }
                // On a blank page the panel stays open, since there is nothing to search; the same
                // rule is used for the desktop-mode, share and add-bookmark items.
                hideMenu = isPageLoad;
                break;
            case R.string.appmenu_not_picture://无图模式
                StatsHelper.logEvent("key_menu_no_image");
                // The panel slides out first, before the preferences change and the snackbar or
                // toast appears.
                hide(true);
                final boolean oldAutoLoadImage = PrefsUtil.getBooleanOrDefault(context,
                        "webkit.webprefs.loads_images_automatically",
                        true);
                // image_state cycle: 3 goes to 1 and offers a snackbar button that sets 2; any
                // other stored value goes to 3. For example 3 -> 1 shows the intelligent checked
                // item, and tapping again 1 -> 3 shows the unchecked one with the auto-off toast.
                final int oldStatus = PrefsUtil.getInt(context, "image_state");
                if (oldStatus == 3) {
                    PrefsUtil.putInt(context, "image_state", 1);
                    String snackbarTitle = context.getResources().getString(R.string.intelligence_not_picture_tip);
                    String buttonTitle = context.getString(R.string.always_not_picture_button);
                    BrowserUiController.getInstance((Activity) context).showSnackbar(snackbarTitle, buttonTitle, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 点了按钮
                            Toast.makeText(context, R.string.wrench_menu_tip_noimage_on, Toast
                                    .LENGTH_SHORT).show();
                            PrefsUtil.putInt(context, "image_state", 2);
                            AppUtils.updateImageLoadSetting(context);
                            boolean newAutoLoadImage = PrefsUtil.getBooleanOrDefault(context,
                                    "webkit.webprefs.loads_images_automatically",
                                    true);
                            // Compared against the value read before the menu tap, not the one
                            // after switching to 1. So the tab is reloaded only if state 2 differs
                            // from the original setting.
                            if (newAutoLoadImage == oldAutoLoadImage) {
                                bindItemView(2, holder);
                            } else {
                                WebViewSettingsManager.getInstance(context).refreshAllSettings();
                                if (AppUtils.isPageLoaded(context)) {
                                    BrowserConsole.getInstance(context).reloadForImageMode();
                                }
                            }
                        }
                    });
                } else {
                    // This branch covers 1, 2 and any other stored value; only 1 picks the
                    // auto-off toast text, the rest get the plain off text.
                    PrefsUtil.putInt(context, "image_state", 3);
                    Toast.makeText(context, oldStatus == 1 ? R.string.wrench_menu_tip_auto_noimage_off : R
                            .string.wrench_menu_tip_noimage_off, Toast
                            .LENGTH_SHORT).show();
                }
                // Rebinds from the value just stored, so the item reflects 1 or 3 before the
                // derived image setting is recomputed.
                bindItemView(PrefsUtil.getInt(context, "image_state"), holder);
                AppUtils.updateImageLoadSetting(context);
                boolean newAutoLoadImage = PrefsUtil.getBooleanOrDefault(context,
                        "webkit.webprefs.loads_images_automatically",
                        true);
                // oldAutoLoadImage was read before updateImageLoadSetting, so this detects whether
                // the image state change actually flipped the derived WebView preference. Only
                // then are all settings refreshed and, if a page is loaded, the current tab
                // reloaded.
                if (newAutoLoadImage != oldAutoLoadImage) {
                    WebViewSettingsManager.getInstance(context).refreshAllSettings();
                    if (AppUtils.isPageLoaded(context)) {
                        BrowserConsole.getInstance(context).reloadForImageMode();
                    }
                    break;
                }
                // When the image preference did not flip, this return skips the final hide and the
                // adapter refresh; the panel was already animated out above.
                return;
            case R.string.appmenu_custom://自定义快捷菜单
                StatsHelper.logEvent("key_menu_sort");
                openCustomActivity();
                // The panel stays visible behind the custom-menu screen.
                hideMenu = false;
                break;
            case R.string.appmenu_quit://退出程序
                StatsHelper.logEvent("key_menu_exit");
                // The closing hide still runs after finishActivity, since hideMenu stays true.
                mConsole.finishActivity();
                break;
            case R.string.appmenu_switch_ua://切换电脑/手机模式
                StatsHelper.logEvent("key_menu_switch_ua");
                // The title view's tag holds the tab's current desktop mode as a Boolean; when it
                // is null nothing is toggled or reloaded. For example a tag of true sets desktop
                // mode off and reloads with the user agent.
                Object desktopTag = holder.getTitleView().getTag();

                if (desktopTag != null) {
                    boolean desktopMode = (Boolean) desktopTag;
                    mConsole.setCurrentTabDesktopMode(!desktopMode);
                    BrowserConsole.getInstance(context).reloadForUserAgent();
                }
                hideMenu = isPageLoad;
                break;
            case R.string.appmenu_scan://扫一扫
                StatsHelper.logEvent("key_menu_scan");
                // The scanner opens only when the permission call returns true; otherwise the case
                // just falls through to the usual hide.
                if (PermissionManager.getInstance().requestCameraPermission((Activity) context)) {
                    Intent scanIntent = new Intent(context, ScannerActivity.class);
                    context.startActivity(scanIntent);
                }
                break;
            case R.string.appmenu_full_screen://全屏
                // The toggled value is applied, logged and stored, and the icon shows it.
                boolean isFullScreen = PrefsUtil.getBooleanOrDefault(context, "full_screen_mode", false);
                StatsHelper.logEventWithValue("key_menu_full_screen", "fullScreen:" + !isFullScreen);
                AppUtils.setFullScreen((Activity) context, !isFullScreen);
                ImageView iconView = holder.getIconView();
                if (isFullScreen) {
                    PrefsUtil.putBoolean(context, "full_screen_mode", false);
                    ToastUtils.getInstance().show(context, R.string.appmenu_menu_fullsrceen_off);
                } else {
                    PrefsUtil.putBoolean(context, "full_screen_mode", true);
                    ToastUtils.getInstance().show(context, R.string.appmenu_menu_fullsrceen_on);
                }
                if (!isFullScreen) {
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_full_screen_on));
                } else {
                    iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_full_screen_off));
                }
                break;
            case R.string.appmenu_help_and_feedback://帮助&反馈
                StatsHelper.logEvent("key_menu_feedback");
                FeedbackActivity.start(context);
                break;
            case R.string.appmenu_share://分享
                if (AppUtils.isPageLoaded(context)) {
                    StatsHelper.logEvent("key_menu_share");
                    String title = BrowserConsole.getInstance(context).getCurrentTabTitle();
                    url = BrowserConsole.getInstance(context).getCurrentTabUrl();
                    ShareHelper.share(false, (Activity) context, title, url, null);
                }
                hideMenu = isPageLoad;
                break;
            case R.string.appmenu_download://下载列表
                StatsHelper.logEvent("key_menu_downloads");
                // The external download app is used only when the preference is on and AppUtils
                // finds a package; its activity is addressed as the package name plus ".Main".
                // Otherwise the built-in download manager opens.
                boolean enable = PrefsUtil.getBooleanOrDefault(context, "download_adm_support", false);
                String admPackage = enable ? AppUtils.findAdmPackage(context) : null;
                if (!TextUtils.isEmpty(admPackage)) {
                    Intent intent = new Intent();
                    intent.setClassName(admPackage, admPackage + ".Main");
                    context.startActivity(intent);
                } else {
                    DownloadController.getInstance().openDownloadManager();
                }
                break;
            case R.string.appmenu_history://历史浏览记录
                StatsHelper.logEvent("key_menu_history");
                BrowserUiController.getInstance((Activity) context).openHistory();
                break;
            case R.string.appmenu_clear_history://清除历史记录
                StatsHelper.logEvent("key_menu_clear_history");
                // With the ClearHistory preference set, history is cleared at once off the main
                // thread with no dialog; without it, the removal dialog is shown instead.
                boolean permission = PrefsUtil.getBoolean(context, "ClearHistory");
                if (permission) {
                    new BackgroundTask() {

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // Any exception while clearing is caught and dropped, so the finished
                            // toast below appears whatever the outcome.
                            try {
                                WebViewSettingsManager settingsManager = WebViewSettingsManager.getInstance(context);
                                if (settingsManager != null) {
                                    settingsManager.clearHistory();
                                }
                            } catch (Exception e) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object nul) {
                            Toast.makeText(context, R.string
                                    .history_clear_finished, Toast.LENGTH_SHORT).show();
                        }
                    }.start(new Void[0]);
                } else {
                    BrowsingDataRemover.showClearHistory(context);
                }
                break;
            case R.string.appmenu_bookmark_list://书签列表
                StatsHelper.logEvent("key_menu_bookmarks");
                BrowserUiController.getInstance((Activity) context).openBookmarks();
                break;
            case R.string.appmenu_bookmark://添加为书签
                StatsHelper.logEvent("key_menu_add_bookmark");
                BrowserUiController.getInstance((Activity) context).showAddBookmarkDialog();
                hideMenu = isPageLoad;
                break;
            case R.string.appmenu_about://关于我们
                StatsHelper.logEvent("key_menu_about");
                Intent intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
        if (hideMenu) {
            hide(false);
        }
        // Refreshes the grid so changed items, such as the desktop-mode tag or the full-screen
        // icon, are rebound.
        gridViewPager.getPagerAdapter().notifyDataSetChanged();
    }

    private void openCustomActivity() {
        Intent intent = new Intent(context, CustomActivity.class);
        context.startActivity(intent);
    }

    private void setupViews() {
        // appmenu_quit has a click handler here too, separate from the grid item keyed by the
        // string of the same name.
        rootView.findViewById(R.id.wrench_pager_menu_close_layout).setOnClickListener(this);
        rootView.findViewById(R.id.appmenu_settings).setOnClickListener(this);
        rootView.findViewById(R.id.appmenu_quit).setOnClickListener(this);
        mainMenuView = rootView.findViewById(R.id.wrench_pager_menu_main);
        centerLayout = rootView.findViewById(R.id.wrench_pager_center_rl);
        userIconView = rootView.findViewById(R.id.user_icon);
        userNameView = rootView.findViewById(R.id.user_name);
        userNameView.setOnClickListener(this);
        userIconView.setOnClickListener(this);
        // Runs on every layout pass of the root and is never removed; note it passes the negated
        // portrait flag, while the orientation listener below passes it as is.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setCenterHeight(!AppUtils.isPortrait(context));
            }
        });
        // Orientation updates arrive only when the context is MainActivity.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setOrientationListener(new OnToggleListener() {
                @Override
                public void onToggle(boolean isPortrait) {
                    setCenterHeight(isPortrait);
                }
            });
        }

        updateUserInfo();
    }

    /**
     * Falls back to the empty-user text and the default head icon when there is no user info, or
     * for each field that is empty.
     */
    private void updateUserInfo() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(context);
        if (userInfo != null) {
            //用户名称
            if (!TextUtils.isEmpty(userInfo.name)) {
                userNameView.setText(userInfo.name);
            } else {
                userNameView.setText(R.string.wrench_menu_user_empty_tip);
            }
            //用户头像
            if (!TextUtils.isEmpty(userInfo.avatarUrl)) {
                // Loads the avatar as a centre-cropped bitmap and overrides setResource so the
                // view gets a circular RoundedBitmapDrawable instead of the square bitmap.
                Glide.with(context).load(userInfo.avatarUrl).asBitmap().centerCrop().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(userIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable rbd = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        rbd.setCircular(true);
                        userIconView.setImageDrawable(rbd);
                    }
                });
            } else {
                userIconView.setImageResource(R.drawable.icon_head);
            }
        } else {
            userNameView.setText(R.string.wrench_menu_user_empty_tip);
            userIconView.setImageResource(R.drawable.icon_head);
        }
    }

    /**
     * true selects expandedHeight and false collapsedHeight; the layout params are written only
     * when the height differs, and no layout request is made here.
     */
    public void setCenterHeight(boolean isPortrait) {
        if (isPortrait) {
            if (centerLayout.getLayoutParams().height != expandedHeight) {
                centerLayout.getLayoutParams().height = expandedHeight;
            }
        } else {
            if (centerLayout.getLayoutParams().height != collapsedHeight) {
                centerLayout.getLayoutParams().height = collapsedHeight;
            }
        }
    }

    public boolean isVisible() {
        // Also false before bindView has set rootView.
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Ignored while hidden or mid-animation, so repeated taps cannot start a second exit
     * animation.
     */
    public void hide(boolean hasAnim) {
        if (!isVisible() || isAnimating()) {
            return;
        }
        if (menuButton != null) {
            // Clears the activated state of the button passed to show; it stays set if show was
            // never called.
            menuButton.setActivated(false);
        }

        if (hasAnim) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim
                    .bottom_out);
            mainMenuView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // animating becomes true only once the animation actually starts, not when it
                    // is requested.
                    animating = true;
                    //rootView背景渐变消失
                    ObjectAnimator bgAnimator = ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(),
                            0x4D000000, 0x00000000).setDuration(200);
                    bgAnimator.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // The root goes GONE only when the slide finishes, so the panel stays visible
                    // while it animates out.
                    rootView.setVisibility(View.GONE);

                }
            });
        } else {
            // Without animation the root disappears at once and the animating flag is left
            // unchanged.
            rootView.setVisibility(View.GONE);
        }

    }

    /**
     * Remembers the button so hide can deactivate it, slides the main menu in, fades the backdrop
     * in, and installs an outside-tap handler.
     */
    public void show(View root, View button, boolean usePhysicalMenuKeyEvent) {
        menuButton = button;
        button.setActivated(true);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim
                .bottom_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // animating stays true until the slide-in ends, so hide calls made during it are
                // ignored.
                animating = true;
                //rootView背景渐变显现
                ObjectAnimator bgAnimator = ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(),
                        0x00000000, 0x4D000000).setDuration(200);
                bgAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        mainMenuView.startAnimation(animation);
        rootView.setVisibility(View.VISIBLE);
        // Starts fully transparent so the 200 ms fade to 0x4D000000 begins from nothing.
        rootView.setBackgroundColor(0x00000000);
        // A down event outside the menu's hit rect closes the panel with animation; other actions
        // and touches inside are left alone.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect mainMenuRect = new Rect();
                    // getHitRect gives the menu's bounds in its parent's coordinates while the
                    // event is relative to rootView, so the test matches only when rootView is
                    // that parent.
                    mainMenuView.getHitRect(mainMenuRect);
                    boolean contains = mainMenuRect.contains(x, y);
                    if (!contains) {
                        hide(true);
                    }
                }
                // Returning true consumes every touch on the root, so nothing beneath the panel
                // receives them while it is shown.
                return true;
            }
        });
        // Each show rebinds the grid items and refreshes the user header.
        gridViewPager.getPagerAdapter().notifyDataSetChanged();
        updateUserInfo();
    }

    @Override
    public void onClick(View view) {
        // Only the close area uses the animated hide; settings, quit and the user header hide at
        // once after starting their action.
        switch (view.getId()) {
            case R.id.wrench_pager_menu_close_layout:
                hide(true);
                break;
            case R.id.appmenu_settings:
                StatsHelper.logEvent("key_menu_settings");
                BrowserUiController.getInstance((Activity) context).openSettings();
                hide(false);
                break;
            case R.id.appmenu_quit:
                BrowserConsole.getInstance(context).finishActivity();
                hide(false);
                break;
            case R.id.user_name:
            case R.id.user_icon:
                Intent userCenter = new Intent(context, UserCenterActivity.class);
                context.startActivity(userCenter);
                hide(false);
                break;
        }
    }

    /**
     * Renders the no-image item for a given image_state. The title is the plain no-image title
     * only for 2, and the intelligent one otherwise. 3 shows the unchecked icon and colour, any
     * other value the checked ones.
     */
    public void bindItemView(int newStatus, MenuViewHolder holder) {
        TextView titleView = holder.getTitleView();
        ImageView iconView = holder.getIconView();
        // States written by handleMenuItem map as follows: 1 gives the intelligent title checked,
        // 2 the plain title checked, and 3 the intelligent title unchecked.
        if (newStatus == 2) {
            titleView.setText(R.string.appmenu_not_picture);
        } else {
            titleView.setText(R.string.appmenu_not_picture_intelligence);
        }
        if (newStatus == 3) {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_not_picture));
            titleView.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_normal));
        } else {
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_not_picture_check));
            titleView.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_checked));
        }
    }

}
