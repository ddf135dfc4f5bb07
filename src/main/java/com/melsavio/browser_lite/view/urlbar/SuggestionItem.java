/*
 * Fills one autocomplete row from a match. onFinishInflate looks up the icon, url, title and
 * second-line views, so setSuggestion must only be called after it, because it writes to those
 * views directly. Search-type matches get a prefixed title and a fixed icon, and typed urls get a
 * url label and their favicon. Other matches show title and url on two lines, unless their display
 * text is empty. The view's tag remembers the last bound match, so binding the same object again
 * does nothing.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.SuggestionType;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.view.FaviconImageView;

public class SuggestionItem extends LinearLayout {
    private AutocompleteMatch suggestion;
    private FaviconImageView faviconView;
    private TextView urlView;
    private TextView titleView;
    private View secondLine;

    public SuggestionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuggestion(AutocompleteMatch suggestion) {
        // A null match is stored, but the method returns before the views or the tag change, so
        // the row keeps showing its previous match.
        this.suggestion = suggestion;
        if (this.suggestion == null) {
            return;
        }

        // Skip rebinding when this view already shows the same match
        AutocompleteMatch tag = (AutocompleteMatch) getTag();
        // The tag holds the last bound match; any other match, even one with an equal url, is
        // bound again.
        if (tag == suggestion) {
            return;
        }

        // The tag is set before the views so that the identity check above catches the next call
        // with this same object.
        setTag(suggestion);
        // These are default texts. Every branch below overwrites the title, and only the last
        // branch shows the url line.
        titleView.setText(suggestion.getDisplayText());
        urlView.setText(suggestion.getUrl());
        if (this.suggestion.isSearchType()) {
            String displayed = this.suggestion.getDisplayText();
            boolean isURL = UrlUtils.isUrl(displayed);
            if (isURL) {
                // Quotes are stripped and written back into the match itself, so later readers of
                // its display text see the cleaned string; for example 'a.com' becomes a.com.
                displayed = displayed.replaceAll("\"", "");
                displayed = displayed.replaceAll("'", "");
                suggestion.setDisplayText(displayed);
                titleView.setText(getContext().getString(R.string.suggestion_desp_url) + " " + displayed);
            } else {
                titleView.setText(getContext().getString(R.string.string_search) + " " + displayed);
            }
            if (isURL){
                Glide.with(getContext()).load(Integer.valueOf(R.drawable.toolbar_security_black)).into(faviconView);
            }else {
                Glide.with(getContext()).load(Integer.valueOf(R.drawable.toolbar_search_normal)).into(faviconView);
            }
            secondLine.setVisibility(GONE);
            return;
        }

        if (this.suggestion.getType() == SuggestionType.TYPED_URL) {
            titleView.setText(getContext().getString(R.string.suggestion_desp_url) + " " + suggestion.getUrl());
            faviconView.loadFaviconWithPlaceholder(this.suggestion.getUrl(),R.drawable.toolbar_security_black);
            secondLine.setVisibility(GONE);
            return;
        }

        // TextUtils.isEmpty treats null and the empty string alike, so either one gives the
        // one-line url label.
        if (TextUtils.isEmpty(this.suggestion.getDisplayText())) {
            titleView.setText(getContext().getString(R.string.suggestion_desp_url) + " " + this.suggestion.getUrl());
            faviconView.loadFaviconWithPlaceholder(this.suggestion.getUrl(),R.drawable.toolbar_security_black);
            secondLine.setVisibility(GONE);
        } else {
            urlView.setText(this.suggestion.getUrl());
            titleView.setText(this.suggestion.getDisplayText());
            faviconView.loadFaviconWithPlaceholder(this.suggestion.getUrl(),R.drawable.toolbar_security_black);
            secondLine.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondLine = findViewById(R.id.secondline);
        faviconView = findViewById(R.id.suggestion_item_icon);
        urlView = findViewById(R.id.suggestion_item_url);
        titleView = findViewById(R.id.suggestion_item_title);
    }
}
