/*
 * Shows autocomplete search matches as a RecyclerView of titles. onCreateViewHolder and
 * onBindViewHolder delegate to createHolder and bindHolder. Binding stores the match as the item
 * view's tag, and the click listener attached once at creation reads it back, so a recycled view
 * reports its current match.
 */
package com.melsavio.browser_lite.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;

import java.util.List;

public class FastSearchAdapter  extends RecyclerView.Adapter<FastSearchAdapter.SearchViewHolder>{
    private List<AutocompleteMatch> items;
    private OnItemClickListener clickListener;

    public FastSearchAdapter(List<AutocompleteMatch> items) {
        this.items =items;
    }

    /**
     * Replaces the list reference with no size cap; getItemCount needs it to be non-null.
     */
    public void setItems(List<AutocompleteMatch> itemlist) {
        items =itemlist;
        notifyDataSetChanged();
    }

    public SearchViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fast_search,
                parent, false);

        final SearchViewHolder holder = new SearchViewHolder(view);

        // Attached once per created view; with no clickListener set, taps are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onItemClick(v, (AutocompleteMatch) v.getTag());
            }
        });
        return holder;
    }

    public void bindHolder(SearchViewHolder holder, int position) {
        final AutocompleteMatch item = items.get(position);
        holder.titleView.setText(item.getDisplayText());
        // The tag is what the click listener passes on as the tapped match.
        holder.itemView.setTag(item);


    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Holds the title text view, found once when the holder is created.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.search_item_title);
        }
    }

    /**
     * Receives the tapped view and the match bound to it.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, AutocompleteMatch info);

    }

}
