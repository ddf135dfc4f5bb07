/*
 * Binds autocomplete matches to a RecyclerView in reverse list order, each row a SuggestionItem
 * inflated from suggestion_item, and forwards row taps to an ItemClickListener.
 */
package com.melsavio.browser_lite.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.view.urlbar.SuggestionItem;

import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {

    private List<AutocompleteMatch> suggestions;
    private ItemClickListener listener;

    public SuggestionAdapter(List<AutocompleteMatch> list) {
        this.suggestions = list;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggestion_item, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        // Rows are shown last-first: with matches [a, b, c], position 0 binds c and position 2
        // binds a.
        final AutocompleteMatch suggestion = suggestions.get(suggestions.size() - 1 - position);
        holder.item.setSuggestion(suggestion);
        // A fresh listener is set on every bind, so a recycled row reports the match it currently
        // shows; the adapter's listener field is read at click time, so setListener may come after
        // binding.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSuggestionClick(suggestion);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    /**
     * Takes the new list as it is and redraws every row, so the count and the reversed order are
     * worked out again from it.
     */
    public void setSuggestions(List<AutocompleteMatch> matches){
        this.suggestions = matches;
        notifyDataSetChanged();
    }

    public List<AutocompleteMatch> getSuggestions() {
        return suggestions;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        public SuggestionItem item;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            // The root view of the suggestion_item layout must be a SuggestionItem or this cast
            // throws.
            item = (SuggestionItem) itemView;
        }
    }


    public interface ItemClickListener {
        void onSuggestionClick(AutocompleteMatch match);
    }
}
