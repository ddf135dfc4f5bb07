/*
 * Keeps an in-memory snapshot of all bookmarks and answers each input from it synchronously.
 * Loading runs through two messages: message 1 queries the content provider and posts the new list
 * as message 2 on callbackHandler, and message 2 swaps that list into bookmarks. A content
 * observer re-sends message 1 whenever bookmarks change. start reads only the snapshot, so a
 * search never waits on the database but can see data up to one reload old. URL completions score
 * 1599 and below, while title matches score 599 and below.
 */
package com.melsavio.browser_lite.autocomplete;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests bookmarks from the Bookmarks content URI, newest first, with at most maxBookmarkResults
 * matches per input. Empty input lists the newest bookmarks. ASCII input is matched by URL inline
 * completion, and other input by title.
 */
public final class BookmarkSuggestions extends AutocompleteProvider {

    /**
     * Static, so a change applies to every instance at once, and the title branch also derives its
     * contains-match scores from it.
     */
    protected static int maxBookmarkResults = 2;
    /**
     * Only ever reassigned, by message 2, and never modified in place.
     */
    private ArrayList<HistoryItem> bookmarks = new ArrayList<>();

    public BookmarkSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);

        // Any change under the Bookmarks URI, including descendant URIs, schedules a reload.
        // Removing the pending message 1 first folds a burst of changes into one reload, 200 ms
        // after the last change.
        context.getContentResolver().registerContentObserver(BrowserContract.Bookmarks.contentUri, true,
                new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 200);
                    }
                });

        // The first load is delayed by 500 ms. Until message 2 arrives, bookmarks is empty and start
        // yields no matches.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        // Clearing in place empties the same list getMatches hands out, so earlier callers see the
        // reset too.
        this.matches.clear();
        this.done = false;

        // Empty input: relevance counts down from 1600, so the newest bookmark gets 1599 and the
        // next one 1598.
        if (TextUtils.isEmpty(this.input.getNormalizedText())) {
            int relevance = 1600;
            for (HistoryItem item : this.bookmarks) {
                AutocompleteMatch match = new AutocompleteMatch(this.input.getOriginalText(), this.getType());
                match.url = item.getUrl();
                match.displayText = item.getTitle();
                relevance--;
                match.relevance = relevance;
                matches.add(match);
                // Counting after each add caps the list, so with the default of 2 only the two
                // newest bookmarks are returned.
                if (matches.size() >= maxBookmarkResults) {
                    break;
                }
            }
            this.done = true;
            return;
        }

        // ASCII input is treated as a partial URL. Only bookmarks whose URL gives non-empty
        // completion text are kept, in query order.
        if (UrlUtils.isAscii(this.input.getOriginalText())) {
            int relevance = 1600;
            // Bookmarks keep the created DESC order from the query, so newer bookmarks claim the
            // capped slots first.
            for (HistoryItem item : this.bookmarks) {
                String fillingText = UrlUtils.inlineCompletion(this.input.getNormalizedText(), item.getUrl());
                if (!TextUtils.isEmpty(fillingText)) {
                    AutocompleteMatch match = new AutocompleteMatch(this.input.getOriginalText(), this.getType());
                    match.url = item.getUrl();
                    match.displayText = item.getTitle();
                    match.fillingText = fillingText;
                    relevance --;
                    match.relevance = relevance;
                    matches.add(match);
                    if (matches.size() >= maxBookmarkResults) {
                        break;
                    }
                }
            }
        } else {

            // With maxBookmarkResults = 2 this is 596. Prefix matches get 599, 598 and so on, while
            // contains matches get 595, 594, so every prefix match outranks every contains match.
            int relevancePrefix = 600 - maxBookmarkResults * 2;

            List<AutocompleteMatch> matchePrefix = new ArrayList<>();
            List<AutocompleteMatch> matcheContains = new ArrayList<>();
            int relevance = 600;
            UrlUtils.MatchType mt;
            // Example with the cap at 2 and bookmarks A (title contains the input), then B and C
            // (both title prefix matches): A is taken at 595, B gets 599, and C gets 598 and ends
            // the loop. The merge gives B, C, A, and the trim keeps B and C.
            for (HistoryItem item : this.bookmarks) {
                // Matching is against the title only, so a bookmark whose URL matches but whose
                // title does not is left out here.
                mt = UrlUtils.classifyMatch(input.getNormalizedText(), item.getTitle());
                if (mt != UrlUtils.MatchType.MATCH_NONE) {
                    AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
                    match.displayText = item.getTitle();
                    match.url = item.getUrl();
                    if (mt == UrlUtils.MatchType.MATCH_START) {
                        match.relevance = --relevance;
                        matchePrefix.add(match);
                    } else if (mt == UrlUtils.MatchType.MATCH_CONTAINS) {
                        // Contains matches are taken only while fewer than maxBookmarkResults matches
                        // have been collected. Prefix matches are taken until they alone fill the
                        // cap.
                        if (matchePrefix.size() + matcheContains.size() < maxBookmarkResults) {
                            match.relevance = --relevancePrefix;
                            matcheContains.add(match);
                        }
                    }
                    // Only the prefix list ends the scan early. Once contains matches fill the
                    // cap, the loop keeps going to look for prefix matches.
                    if (matchePrefix.size() >= maxBookmarkResults) {
                        break;
                    }
                }
            }

            // Prefix matches go first, so the trim below removes contains matches before prefix
            // ones.
            matches.addAll(matchePrefix);
            matches.addAll(matcheContains);
            // Only this branch can exceed the cap, because prefix and contains matches are capped
            // by separate conditions.
            while (matches.size() > maxBookmarkResults) {
                matches.remove(matches.size() - 1);
            }
        }

        // All matching is synchronous, so done is already true when start returns.
        this.done = true;
    }

    @Override
    public void stop() {
        // Nothing is cancelled: start never leaves work pending, and a queued reload still runs.
        done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            //	创建历史记录资源
            case 1: {
                // A fresh list is built each time. A failed query still hands an empty list to
                // message 2, which replaces the old bookmarks. A failing row is skipped on its
                // own.
                ArrayList<HistoryItem> list = new ArrayList<HistoryItem>();
                Cursor cursor = null;
                try {
                    // The projection order fixes the column indexes read below: 0 is _id, 1 is
                    // title and 2 is url.
                    cursor = context.getContentResolver().query(BrowserContract.Bookmarks.contentUri,
                            new String[]{"_id", "title", "url"}, null, null, "created DESC");
                    // A null cursor leaves the list empty, and that empty list still clears the
                    // bookmarks once delivered.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            try {
                                HistoryItem item = new HistoryItem();
                                item.setType(0);
                                item.setRecordId(cursor.getInt(0));
                                item.setTitle(cursor.getString(1));
                                item.setUrl(cursor.getString(2));
                                list.add(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The list is handed back as message 2, and bookmarks is assigned only there.
                Message mes = callbackHandler.obtainMessage(2, list);
                callbackHandler.sendMessage(mes);
                return true;
            }

            //	异步加载历史记录数据完成
            case 2:
                // The reference is replaced rather than refilled, so the earlier list object is
                // left unchanged.
                this.bookmarks = (ArrayList<HistoryItem>) msg.obj;
                return true;
        }

        // Any other message number is reported as not handled.
        return false;
    }

}
