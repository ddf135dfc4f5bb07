/*
 * A container that shows either autocomplete suggestions or a new-tab page overlay. Suggestion
 * lists arrive as ArrayList events on RxBus, debounced by 200 ms and delivered on the main thread;
 * when the linked edit text has non-blank text, the view switches to the list and refills it.
 * showOverlay swaps in the overlay instead. On detach the subscription ends and the overlay is
 * released; reattaching resubscribes and the next showOverlay rebuilds the overlay.
 */
package com.melsavio.browser_lite.view;

import rx.Subscription;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.adapter.SuggestionAdapter;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.browser_lite.view.ntp.NewTabPageController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UrlBarSearchView extends RelativeLayout {
    private Context context;
    private RecyclerView recyclerView;
    private SuggestionAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Given to the adapter at construction and refilled in place on each event rather than
     * replaced.
     */
    private List<AutocompleteMatch> dataList = new ArrayList<>();
    private NewTabPageController newTabView;
    private View overlayView;
    private Animation showAnimation;
    private Subscription subscription;
    private EditText editText;

    public UrlBarSearchView(Context context) {
        this(context, null);
    }

    public UrlBarSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here. The context is stored before initLayout uses it; the RecyclerView
     * is built now but only added as a child when the first suggestions arrive.
     */
    public UrlBarSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
        initLayout();
        initSubscription();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void initLayout() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Anchors the suggestion list to the bottom of this container.
        lp.addRule(ALIGN_PARENT_BOTTOM);

        layoutManager = new LinearLayoutManager(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(lp);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SuggestionAdapter(dataList);
        recyclerView.setAdapter(adapter);

        showAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_in);
    }

    private void initSubscription() {
        // The empty listener makes the view clickable, so taps on its empty area are consumed
        // instead of reaching views behind it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // debounce keeps only the last list of a burst arriving within 200 ms.
        subscription = RxBus.getInstance().toObservable(ArrayList.class)
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(RxBus.mainThread())
                .subscribe(new rx.functions.Action1<ArrayList>() {
                    @Override
                    public void call(ArrayList arrayList) {
                        // A list is dropped while the linked edit text is blank or only
                        // whitespace, so the overlay stays for an empty query; with no edit text
                        // linked, every list is shown.
                        if (editText == null
                                || !TextUtils.isEmpty(editText.getText().toString().trim())) {
                            setContentMode(false);
                            dataList.clear();
                            for (int i = 0; i < arrayList.size(); ++i) {
                                Object object = arrayList.get(i);
                                // An exact class match, so objects of any other class, subclasses
                                // included, are skipped.
                                if (object.getClass().equals(AutocompleteMatch.class)) {
                                    AutocompleteMatch item = (AutocompleteMatch) object;
                                    dataList.add(item);
                                }
                            }
                            adapter.setSuggestions(dataList);
                            // Scrolling to the last item and stacking from the end makes the list
                            // fill from the bottom upward.
                            layoutManager.scrollToPositionWithOffset(dataList.size() - 1, 0);
                            layoutManager.setStackFromEnd(true);
                        }
                    }
                });
    }

    /**
     * The overlay page is built on the first call after construction or after a detach. With
     * animate set, the whole view fades in with alpha_in.
     */
    public void showOverlay(boolean animate) {
        if (newTabView == null) {
            newTabView = new NewTabPageController(context, true, false);
            overlayView = newTabView.getView();
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlayView.setLayoutParams(lp);
            newTabView.initialize();
        }
        setContentMode(true);
        if (animate) {
            startAnimation(showAnimation);
        }
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setOnItemClickListener(SuggestionAdapter.ItemClickListener listener) {
        adapter.setListener(listener);
    }

    /**
     * Returns the adapter's list, or null if no adapter exists.
     */
    public List<AutocompleteMatch> getDataList() {
        return adapter != null ? adapter.getSuggestions() : null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach ended the subscription, so it is made again when the view comes back.
        if (subscription != null && subscription.isUnsubscribed()) {
            initSubscription();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The overlay's page is released too; the next showOverlay builds a new one.
        if (newTabView != null) {
            newTabView.release();
            newTabView = null;
        }
    }

    /**
     * true replaces every child with the overlay; false removes each child that is not a
     * RecyclerView and adds the suggestion list only if it is not already a child.
     */
    private void setContentMode(boolean showOverlay) {
        clearAnimation();
        if (showOverlay) {
            removeAllViews();
            addView(overlayView);
        } else {
            boolean found = false;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (!(v instanceof RecyclerView)) {
                    removeView(v);
                } else {
                    found = true;
                }
            }
            //防止重复添加
            if (!found) {
                addView(recyclerView);
            }
        }
    }

}
