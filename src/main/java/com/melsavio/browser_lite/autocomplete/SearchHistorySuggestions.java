/*
 * Offers past search queries as autocomplete matches and records new ones. The constructor queues
 * message 1 on handler after 500 ms. That message reads up to 100 titles from the searches
 * provider, newest first, and sends them as message 2 through callbackHandler, which replaces the
 * in-memory history list. start works only on that list: empty input lists the newest titles, and
 * other input ranks title prefix matches above contains matches. recordVisit updates the list at
 * once and queues message 3, which writes the entry to the provider by updating the row with the
 * same title or inserting a new one.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistorySuggestions extends SearchBasedProvider {

    /**
     * Caps matches for non-empty input. maxEmptyResults caps the list shown for empty input.
     */
    protected static int maxSearchHistoryResults = 4;
    protected static int maxEmptyResults = 4;

    /**
     * Kept newest first: it is loaded in created DESC order and recordVisit inserts at index 0.
     * start iterates it in this order.
     */
    private final ArrayList<HistoryItem> history = new ArrayList<>();

    public SearchHistorySuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);

        this.handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        this.matches.clear();
        this.done = false;

        if (TextUtils.isEmpty(this.input.getNormalizedText())) {
            // With four slots the titles get 799, 798, 797 and 796. The counter drops before
            // createMatch, so a null match still uses up a value.
            int relevance = 800;
            for (HistoryItem item : history) {
                String text = item.getTitle();
                relevance--;
                AutocompleteMatch match = this.createMatch(text, relevance);
                if (match != null) {
                    this.matches.add(match);
                    if (matches.size() >= maxEmptyResults) {
                        break;
                    }
                }
            }
            this.done = true;
            return;
        }

        // With maxSearchHistoryResults = 4 this is 792. Prefix matches get 799, 798 and so on, and contains
        // matches get 791, 790, so prefixes rank first.
        int relevancePrefix = 800 - maxSearchHistoryResults * 2;

        List<AutocompleteMatch> matchePrefix = new ArrayList<>();
        List<AutocompleteMatch> matcheContains = new ArrayList<>();
        String text;
        int relevance = 800;
        UrlUtils.MatchType mt;
        // The loop stops once prefix matches alone fill the cap. Contains matches are only
        // collected while the total is below the cap, so they cannot exceed it.
        for (HistoryItem item : this.history) {
            mt = UrlUtils.classifyMatch(input.getNormalizedText(), item.getTitle());
            if (mt != UrlUtils.MatchType.MATCH_NONE) {
                if (mt == UrlUtils.MatchType.MATCH_START) {
                    text = item.getTitle();
                    relevance--;
                    matchePrefix.add(this.createMatch(text, relevance));
                } else if (mt == UrlUtils.MatchType.MATCH_CONTAINS) {
                    if (matchePrefix.size() + matcheContains.size() < maxSearchHistoryResults) {
                        text = item.getTitle();
                        relevancePrefix--;
                        matcheContains.add(this.createMatch(text, relevancePrefix));
                    }
                }
                if (matchePrefix.size() >= maxSearchHistoryResults) {
                    break;
                }
            }
        }

        // Prefix matches are added first, so the trim drops contains matches before prefix ones.
        matches.addAll(matchePrefix);
        matches.addAll(matcheContains);
        while (matches.size() > maxSearchHistoryResults) {
            matches.remove(matches.size() - 1);
        }

        this.done = true;
    }

    @Override
    public void stop() {
        done = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                ArrayList<HistoryItem> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Keeps only the 100 newest searches by appending LIMIT to the sort order.
                    cursor = context.getContentResolver().query(BrowserContract.Searches.contentUri,
                            new String[]{"title", "created"},
                            null, null, "created DESC LIMIT 100");

                    if (cursor != null) {
                        HistoryItem item;
                        int index;
                        while (cursor.moveToNext()) {
                            // A failure on one row skips only that row. The outer catch ends
                            // reading, but the rows gathered so far are still sent as message 2.
                            try {
                                item = new HistoryItem();
                                item.setType(2);
                                index = cursor.getColumnIndex("title");
                                int i = cursor.getColumnIndex("created");
								
								item.setTitle(cursor.getString(index));
                                item.setCreateTime(cursor.getLong(i));
								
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
				
				// The list is sent even when it is empty, so message 2 always clears the old
				// history.
				Message message = callbackHandler.obtainMessage(2, list);
				callbackHandler.sendMessage(message);
				
                return true;
            }
            case 2:
                // Clearing first means each load replaces history entirely, including entries that
                // recordVisit added earlier.
                history.clear();
                ArrayList<HistoryItem> items = (ArrayList<HistoryItem>)msg.obj;
                if (items != null && !items.isEmpty()) {
					history.addAll(items);
				}
                return true;

            //	插入一条历史搜索记录
            case 3:
                // Upsert by title: an existing row gets its created time refreshed, and otherwise
                // a new row is inserted.
                HistoryItem item = (HistoryItem) msg.obj;
                if (this.hasEntry(item)) {
                    this.updateEntry(item);
                } else {
                    this.insertEntry(item);
                }
                return true;
        }

        return false;
    }

    /**
     * Updates the in-memory list right away so the next start sees this query first. The provider
     * write is deferred by 200 ms to message 3 on handler.
     */
    public void recordVisit(AutocompleteMatch match) {
        HistoryItem item = new HistoryItem();
        item.setType(2);
        item.setCreateTime(System.currentTimeMillis());
        item.setTitle(match.getDisplayText());
        this.history.add(0, item);

        //	需要移除重复的记录
        for (int i = 1; i < history.size(); i++) {
            if (TextUtils.equals(history.get(i).getTitle(), match.getDisplayText())) {
                history.remove(i);
            }
        }

        //	处理插入或更新数据库
        Message mes = handler.obtainMessage(3, item);
        handler.sendMessageDelayed(mes, 200);
    }

    /**
     * 查询是否存在此条目
     *
     * @return true:存在 false:不存在
     */
    private boolean hasEntry(HistoryItem entry) {
        // A null cursor or any failure yields false, which leads message 3 to insert.
        Cursor c = null;
        boolean exists = false;
        try {
            String where = "title=?";
            c = this.context.getContentResolver().query(BrowserContract.Searches.contentUri, null, where,
                    new String[]{entry.getTitle()}, null);
            if (c != null && c.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * 插入一条数据
     */
    private boolean insertEntry(HistoryItem entry) {
        ContentValues values = new ContentValues();
        values.put("title", entry.getTitle());
        values.put("created", entry.getCreateTime());
        Uri uri = null;
        try {
            uri = this.context.getContentResolver().insert(BrowserContract.Searches.contentUri, values);
        } catch (Exception e) {

        }
        // Reports whether the provider returned a URI for the new row. Only title and created are
        // written.
        return uri != null;
    }

    /**
     * 更新数据库条目
     */
    private boolean updateEntry(HistoryItem entry) {
        // Matches every row with this title and sets its created time to the entry's. The title
        // value stays the same, and the result is true when at least one row changed.
        String selection = "title=?";
        ContentValues values = new ContentValues();
        values.put("title", entry.getTitle());
        values.put("created", entry.getCreateTime());
        int count = 0;
        try {
            count = this.context.getContentResolver().update(BrowserContract.Searches.contentUri, values, selection,
                    new String[]{entry.getTitle()});
        } catch (Exception e) {

        }

        return count > 0;
    }
}
