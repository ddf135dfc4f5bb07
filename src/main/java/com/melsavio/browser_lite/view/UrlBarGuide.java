/*
 * Inflates the URL-bar guide from its ViewStub in the given root and hides it on the first tap.
 */
package com.melsavio.browser_lite.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.melsavio.browser_lite.R;

public class UrlBarGuide {

    public void showUrlBarGuide(ViewGroup rootView) {
        ViewStub viewStub = rootView.findViewById(R.id.url_bar_guide);
        View view = viewStub.inflate();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the guide without removing it, so the inflated view stays in the
                // hierarchy.
                v.setVisibility(View.GONE);
            }
        });
    }
}
