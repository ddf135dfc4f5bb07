/*
 * Builds one tab card and keeps two image layers, a snapshot and a mask over it.
 * setSnapshotDrawable resets the card for a tab and shows its snapshot. showSnapshot lets a later
 * snapshot arrive under the mask, and setMaskDrawable lays a fresh capture on top.
 * getAnimationMaskDrawable then reads whichever layer is showing. prepareSnapshotView scales each
 * picture to the view's width before it is set, and the card's owner learns of a close tap only
 * through the listener.
 */
package com.melsavio.browser_lite.tabgallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

/**
 * A tab card of the tab gallery: a title tab with a close control over the page snapshot. The
 * snapshot comes from the caches; a fresh capture is laid over it as the mask.
 */
public class TabContent extends LinearLayout implements View.OnClickListener {

    public interface TabContentListener {
        void requestDismiss(TabContent content);
    }

    private final TextView titleView;
    private final View closeView;
    private final View snapshotLayout;
    private final ImageView snapshotView;
    private final ImageView maskView;
    /**
     * May stay null; a close tap then does nothing.
     */
    private TabContentListener closeHandler;

    public TabContent(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attaching to this card is what lets the findViewById calls below find the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.tab_content, this, true);
        titleView = findViewById(R.id.tab_content_title);
        closeView = findViewById(R.id.tab_content_close);
        snapshotLayout = findViewById(R.id.tab_content_snapshot_layout);
        snapshotView = findViewById(R.id.tab_content_snapshot);
        maskView = findViewById(R.id.tab_content_mask);
        // Only the close control has this listener, so onClick always means a close request.
        closeView.setOnClickListener(this);
    }

    /**
     * Sizes the snapshot to w x h. The compact tab center has no controls, so its cards have no
     * close control and are closed by swiping them up.
     */
    public void init(int w, int h, boolean compact) {
        ViewGroup.LayoutParams lp = snapshotLayout.getLayoutParams();
        lp.width = w;
        // The paddings are added so that the picture area inside the layout is exactly h high.
        lp.height = h + snapshotLayout.getPaddingTop() + snapshotLayout.getPaddingBottom();
        snapshotLayout.setLayoutParams(lp);
        View titleTab = findViewById(R.id.tab_content_title_tab);
        ViewGroup.LayoutParams tlp = titleTab.getLayoutParams();
        tlp.width = w;
        titleTab.setLayoutParams(tlp);
        // GONE, not INVISIBLE, so the hidden control takes no room in the title tab.
        closeView.setVisibility(compact ? GONE : VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTabCloseHandler(TabContentListener listener) {
        this.closeHandler = listener;
    }

    @Override
    public void onClick(View v) {
        if (closeHandler != null) {
            closeHandler.requestDismiss(this);
        }
    }

    public View getSnapshotLayout() {
        return snapshotLayout;
    }

    public ImageView getSnapshotView() {
        return snapshotView;
    }

    public Drawable getSnapshotDrawable() {
        return snapshotView.getDrawable();
    }

    /**
     * Shows the snapshot at once and drops a mask left from the card's earlier tab.
     */
    public void setSnapshotDrawable(Drawable drawable) {
        // Clearing and hiding the mask makes getAnimationMaskDrawable fall back to the new
        // snapshot.
        maskView.setImageDrawable(null);
        maskView.setVisibility(GONE);
        showSnapshot(drawable, false);
    }

    /**
     * Shows a snapshot that arrived later, under a mask that may already lie over the card.
     */
    public void showSnapshot(Drawable drawable, boolean animate) {
        show(snapshotView, drawable, animate);
    }

    /**
     * Lays a freshly captured snapshot over the card.
     */
    public void setMaskDrawable(Drawable drawable, boolean animate) {
        // The mask must be VISIBLE before it counts in getAnimationMaskDrawable.
        maskView.setVisibility(VISIBLE);
        show(maskView, drawable, animate);
    }

    /**
     * The picture the card shows now, for the zoom into the page: the mask if one is laid over the
     * snapshot, else the snapshot.
     */
    public Drawable getAnimationMaskDrawable() {
        if (maskView.getVisibility() == VISIBLE && maskView.getDrawable() != null) {
            return maskView.getDrawable();
        }
        return snapshotView.getDrawable();
    }

    private void show(ImageView view, Drawable drawable, boolean animate) {
        // The scale matrix is set up before the drawable, so the new picture is never drawn with
        // an old scale.
        prepareSnapshotView(view, drawable);
        view.setImageDrawable(drawable);
        if (animate) {
            // Fades the layer in from fully clear to fully opaque over 200 ms.
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            fade.setDuration(200);
            view.startAnimation(fade);
        }
    }

    /**
     * Makes view show the top of the page snapshot across its full width: the snapshot is scaled to
     * the view's width and cut at the bottom.
     */
    public static void prepareSnapshotView(ImageView view, Drawable snapshot) {
        // Before layout getWidth is 0, so the width falls back to the layout params (as set in
        // init) and then to the parent. Values such as MATCH_PARENT (-1) are not positive and fall
        // through.
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0 && view.getLayoutParams() != null) {
            width = view.getLayoutParams().width;
        }
        if (width <= 0 && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            width = parent.getLayoutParams() != null && parent.getLayoutParams().width > 0
                    ? parent.getLayoutParams().width : parent.getWidth();
        }
        // Without a usable width the picture is only pinned to the top left, unscaled.
        if (snapshot == null || snapshot.getIntrinsicWidth() <= 0 || width <= 0) {
            view.setScaleType(ImageView.ScaleType.FIT_START);
            return;
        }
        // A view 300 px wide and a snapshot 1080 px wide give a scale of about 0.278. Height uses
        // the same factor, so whatever falls below the view is cut off.
        float scale = width / (float) snapshot.getIntrinsicWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
    }
}
