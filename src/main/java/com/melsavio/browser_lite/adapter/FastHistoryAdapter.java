/*
 * Shows autocomplete history matches as a RecyclerView of titles, and setItems caps the list at 18
 * entries. onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder.
 * Binding stores the match as the item view's tag, and the click listener attached at creation
 * reads that tag, so a recycled view reports the match it currently shows.
 */
package com.melsavio.browser_lite.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;

import java.util.ArrayList;
import java.util.List;

public class FastHistoryAdapter extends RecyclerView.Adapter<FastHistoryAdapter.HistoryViewHolder>{
    private List<AutocompleteMatch> items;
    private OnHistoryClickListener clickListener;

    /**
     * The constructor applies no cap, and getItemCount needs a non-null list.
     */
    public FastHistoryAdapter(ArrayList<AutocompleteMatch> items) {
        this.items =items;
    }

    public void setItems(List<AutocompleteMatch> itemlist) {
        items =itemlist;
        // Example: 25 matches keep indices 0 to 17. subList is a view backed by the caller's list,
        // not a copy.
        if (items != null && items.size()>18){
            items=items.subList(0,18);
        }
        notifyDataSetChanged();
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fast_history,
                parent, false);

        final HistoryViewHolder holder = new HistoryViewHolder(view);

        // One listener per created view; with no clickListener set, taps are ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onItemClick(v, (AutocompleteMatch) v.getTag());
            }
        });
        return holder;
    }

    public void bindHolder(HistoryViewHolder holder, int position) {
        holder.titleView.setText(items.get(position).getDisplayText());
        // The tag is the match handed to onItemClick when this view is tapped.
        holder.itemView.setTag(items.get(position));

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setClickListener(OnHistoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Holds the title text view, found once when the holder is created.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.fast_history_title);
        }
    }

    /**
     * Receives the tapped view and the match bound to it.
     */
    public interface OnHistoryClickListener {
        public void onItemClick(View view, AutocompleteMatch info);

    }
}
