/*
 * Screen with two swiped tabs, bookmarks at position 0 and recent history at 1, from which entries
 * are added as new-tab items. onCreate builds the pager and registers a ContentObserver on the
 * new-tab content URI. Each change notice goes through the handler to the adapter, which asks
 * every created fragment to reload. onDestroy unregisters the observer and drops any pending
 * refresh, so the adapter is not called after teardown.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.ui.common.layout.CommonTabViewPager;

import java.util.ArrayList;
import java.util.List;

public class AddNtpActivity extends FragmentActivity {

    private ViewPager tabViewPager;
    private TabPagerAdapter pagerAdapter;
    private CommonTabViewPager commonTabViewPager;

    /**
     * Main-thread handler shared by the observer and the refresh runnable; because the observer is
     * built with it, onChange is delivered on this handler.
     */
    private final Handler handler = new Handler();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            pagerAdapter.refreshFragments();
        }
    };

    private final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Removing before posting merges a burst of change notices: three notices 10 ms apart
            // cause one refresh, 50 ms after the last.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ntp_activity);
        initTabs();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With notifyForDescendants false, only changes reported on this exact URI trigger the
        // observer, not changes on URIs below it.
        getContentResolver().registerContentObserver(BrowserContract.NewTab.contentUri, false, contentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(contentObserver);
        // Drops a refresh posted in the last 50 ms, which would otherwise run against the
        // fragments of a destroyed activity.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StatsHelper.logEvent("key_backpress");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (commonTabViewPager != null) {
            // The tab strip gets onWindowFocusChanged(true) 300 ms after the change; the delay is
            // posted on the view itself, so it runs after this method and the super call have
            // returned.
            commonTabViewPager.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            commonTabViewPager.onWindowFocusChanged(true);
                        }
                    }, 300);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void initTabs() {
        // The titles are added in the same order as the positions getItem fills (0 bookmarks, 1
        // recent), and the adapter is sized to the same count of 2.
        List<String> tabTitle = new ArrayList<>();
        tabTitle.add(getString(R.string.add_ntp_bookmark));
        tabTitle.add(getString(R.string.add_ntp_recent));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 2);
        commonTabViewPager = findViewById(R.id.tab_view_pager);
        tabViewPager = commonTabViewPager.findViewById(R.id.common_viewpager);
        tabViewPager.setAdapter(pagerAdapter);
        commonTabViewPager.setViewPager(tabViewPager);
        commonTabViewPager.setTitles(tabTitle);
        commonTabViewPager.setOnPageChangedListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted tab in the strip in step with swipes.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    private void selectTab(int position) {
        if (commonTabViewPager != null) {
            commonTabViewPager.setSelectedPage(position);
        }
    }

    /**
     * Keeps its own array of created fragments, one slot per page, so refreshFragments can reach
     * them.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private final BaseNtpFragment[] fragments;

        public TabPagerAdapter(FragmentManager fragmentManager, int count) {
            super(fragmentManager);
            this.fragments = new BaseNtpFragment[count];
        }

        @Override
        public Fragment getItem(int position) {
            // A fragment is created only on the first request for a position and reused after
            // that. A position other than 0 or 1 would return null, but getCount limits positions
            // to the array size of 2.
            if (fragments[position] == null) {
                BaseNtpFragment frag = null;
                switch (position) {
                    case 0: {
                        frag = new BookmarkFragment();
                    }
                    break;

                    case 1: {
                        frag = new RecentFragment();
                    }
                    break;

                    default:
                        break;
                }

                if (frag != null) {
                    fragments[position] = frag;
                }
            }
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment the fragment manager restored comes back here without getItem; it is
            // kept as well.
            fragments[position] = (BaseNtpFragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        private void refreshFragments() {
            // Slots still null, for pages never instantiated, are skipped; each created fragment
            // debounces its own reload.
            for (BaseNtpFragment frag : fragments) {
                if (frag != null) {
                    frag.scheduleReload();
                }
            }

        }
    }
}
