/*
 * Suggests pages from the browsing history provider. start only records the input and posts it as
 * message 1 on handler, removing any pending one. The query and ranking happen in handleMessage,
 * and the results return as message 2 through callbackHandler. Message 2 keeps the results only if
 * they were computed for the input start now holds, then sets done and notifies the client when
 * there is at least one match. Empty input lists the most visited pages, ASCII input completes a
 * typed URL inline, and other input matches page titles.
 */
package com.melsavio.browser_lite.autocomplete;

import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.BrowserContract;

import java.util.ArrayList;
import java.util.List;

public final class VisitedUrlSuggestions extends AutocompleteProvider {

    /**
     * Cap for empty input. maxHistoryResults caps the ASCII and title cases.
     */
    protected static int emptyQueryLimit = 5;
    protected static int maxHistoryResults = 3;

    /**
     * Pairs results with the input they were computed for, so message 2 can drop answers to an
     * older query.
     */
    private static final class QueryResults {
        ArrayList<AutocompleteMatch> results;
        AutocompleteInput query;
    }

    public VisitedUrlSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        this.matches.clear();
        // done stays false until message 2 arrives for this same input, or until stop is called.
        this.done = false;

        //	查询曾经访问过的URL表
        handler.removeMessages(1);
        Message mes = handler.obtainMessage(1, this.input);
        handler.sendMessage(mes);
    }

    @Override
    public void stop() {
        this.done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:  //	读取历史浏览条目
                QueryResults queryResults = new QueryResults();
                ArrayList<AutocompleteMatch> queryMatches = new ArrayList<>();
                AutocompleteInput autocompleteInput = (AutocompleteInput) msg.obj;
                queryResults.query = autocompleteInput;
                queryResults.results = queryMatches;

                boolean isEmpty = TextUtils.isEmpty(autocompleteInput.getNormalizedText());
                boolean isAscii = UrlUtils.isAscii(autocompleteInput.getOriginalText());

                String limit;
                int relevance;
                // Title matching starts at 700, and empty or ASCII input starts at 1700. With
                // maxHistoryResults = 3, relevancePrefix is 694 or 1694.
                if (!isAscii && !isEmpty) {
                    relevance = 700;
                } else {
                    relevance = 1700;
                }
                int relevancePrefix = relevance - maxHistoryResults * 2;
                if (isEmpty) {
                    // Rows come most visited first, and newest first among equal visit counts.
                    // Empty input needs only five rows.
                    limit = "visit DESC, created DESC LIMIT 5";
                } else {
                    limit = "visit DESC, created DESC LIMIT 100";
                }
                List<AutocompleteMatch> matchePrefix = new ArrayList<>();
                List<AutocompleteMatch> matcheContains = new ArrayList<>();
                Cursor cursor = context.getContentResolver().query(BrowserContract.History.contentUri,
                        new String[]{"_id", "title", "url"},
                        null, null, limit);
                if (cursor != null) {
                    String url, title;
                    while (cursor.moveToNext()) {
                        // Column indexes follow the projection order: 1 is title and 2 is url.
                        url = cursor.getString(2);
                        title = cursor.getString(1);

                        //	URL和标题都不能为空
                        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
                            continue;
                        }

                        //	处理空查询  直接将最前面几个访问最多的条目提议出来
                        if (isEmpty) {
                            //	先填入默认的AutocompleteMatch
                            AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
                            match.url = url;
                            match.displayText = title;
                            // Empty input gives 1699, 1698 and so on, down to 1695 for the fifth
                            // row.
                            match.relevance = --relevance;
                            queryMatches.add(match);
                            if (queryMatches.size() >= emptyQueryLimit) {
                                break;
                            }
                        } else if (isAscii) {  //	如果输入的是未完成的URL  将URL中的剩余部分获取出来以此作为推荐
                            // A non-empty filling text means the URL continues the typed text.
                            // These matches get 1699, 1698 and 1697.
                            String fillingText = UrlUtils.inlineCompletion(input.getOriginalText(), url);
                            if (!TextUtils.isEmpty(fillingText)) {
                                AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
                                match.url = url;
                                match.displayText = title;
                                match.fillingText = fillingText;
                                match.relevance = --relevance;
                                queryMatches.add(match);
                                if (queryMatches.size() >= maxHistoryResults) {
                                    break;
                                }
                            }
                        } else {  //	检测字符前缀匹配问题
                            UrlUtils.MatchType mt = UrlUtils.classifyMatch(input.getNormalizedText(), title);
                            if (mt != UrlUtils.MatchType.MATCH_NONE) {
                                AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
                                match.url = url;
                                match.displayText = title;
                                if (mt == UrlUtils.MatchType.MATCH_START) {
                                    // Prefix title matches count down from 699, above every
                                    // contains match, which starts at 693.
                                    match.relevance = --relevance;
                                    matchePrefix.add(match);
                                } else if (mt == UrlUtils.MatchType.MATCH_CONTAINS) {
                                    // Contains matches count down from relevancePrefix, below
                                    // every prefix match. The loop does not cap them, and the
                                    // trim after the loop limits the total.
                                    match.relevance = --relevancePrefix;
                                    matcheContains.add(match);
                                }
                                // Only prefix matches end the scan early. Contains matches keep
                                // collecting until the rows run out or the prefix matches fill the
                                // cap.
                                if (matchePrefix.size() >= maxHistoryResults) {
                                    break;
                                }
                            }
                        }
                    }
                    cursor.close();
                }

                // Only the title branch uses the two lists. The other branches add straight to
                // queryMatches.
                if (!isEmpty && !isAscii) {
                    queryMatches.addAll(matchePrefix);
                    queryMatches.addAll(matcheContains);
                    while (queryMatches.size() > maxHistoryResults) {
                        queryMatches.remove(queryMatches.size() - 1);
                    }
                }

                //	回传query和results
                Message mes = callbackHandler.obtainMessage(2, queryResults);
                callbackHandler.sendMessage(mes);
                return true;

            case 2:  //	查询历史浏览数据完成
                QueryResults results = (QueryResults) msg.obj;
                // Reference comparison: a result for an input that start has since replaced is
                // ignored, and matches and done are left as they are.
                if (results.query == input) {
                    this.matches.clear();
                    this.matches.addAll(results.results);
                    done = true;

                    // The client is not notified when nothing matched, even though done is now
                    // true.
                    if (client != null && !this.matches.isEmpty()) {
                        client.onProvidersUpdated();
                    }
                }
                return true;
        }

        return false;
    }
}
