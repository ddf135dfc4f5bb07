/*
 * Supplies autocomplete matches from a fixed list of URLs and titles read from the app asset
 * prepopulated_urls. The constructor queues message 1 on handler after 500 ms. handleMessage
 * parses the asset into a flat list and an index by host initial, then sends both as message 2
 * through callbackHandler, and the handling of message 2 stores them in fields. start reads only
 * those fields and finishes synchronously, so until message 2 has been handled it reports no
 * matches. Non-ASCII input is matched against titles, and ASCII input is treated as a partial URL
 * and completed inline from the index.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PrepopulatedSuggestions extends AutocompleteProvider {

    /**
     * Upper bound on matches per query in both branches of start. The non-ASCII branch also
     * derives the starting relevance of its contains matches from it.
     */
    protected static int maxPrepopulatedResults = 4;

    /**
     * Carries both structures built by message 1 to message 2 in one object, so the two fields are
     * replaced together.
     */
    private static final class LoadedData {
        ArrayList<PrepopulatedUrl> urls;
        HashMap<Character, ArrayList<PrepopulatedUrl>> urlsByInitial;
    }

    /**
     * Holds one asset line: the text before the first comma as url, the rest as title, and a
     * priority that counts down from 10000 in file order.
     */
    static class PrepopulatedUrl {
        String url;
        String title;
        int priority;
    }

    private ArrayList<PrepopulatedUrl> urls;
    private HashMap<Character, ArrayList<PrepopulatedUrl>> urlsByInitial;

    public PrepopulatedSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);

        //	异步读取预设URL
        handler.sendEmptyMessageDelayed(1, 500);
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

        // Both fields are null until message 2 has been handled, so a query before then finishes
        // at once with no matches.
        if (this.urls == null || this.urlsByInitial == null) {
            this.done = true;
            return;
        }

        if (TextUtils.isEmpty(this.input.getNormalizedText())) {
            this.done = true;
            return;
        }

        try {
            // Input with any non-ASCII character is matched against titles, and other input is
            // taken as a typed URL. In the title branch with a cap of 4, prefix matches get 499,
            // 498 and so on, and contains matches get 491, 490 and so on, so every prefix match
            // outranks every contains match.
            if (!UrlUtils.isAscii(this.input.getOriginalText())) {
                //	检测字符前缀匹配问题
                int relevancePrefix = 500 - maxPrepopulatedResults * 2;
                int relevance = 500;

                List<AutocompleteMatch> matchePrefix = new ArrayList<>();
                List<AutocompleteMatch> matcheContains = new ArrayList<>();
                UrlUtils.MatchType mt;
                PrepopulatedUrl prepopulatedUrl;
                // Scans urls in file order, so earlier asset lines fill the cap first. The loop
                // stops once the prefix list alone holds maxPrepopulatedResults.
                for (int i = 0; i < urls.size(); i++) {
                    prepopulatedUrl = urls.get(i);
                    mt = UrlUtils.classifyMatch(input.getNormalizedText(), prepopulatedUrl.title);
                    if (mt != UrlUtils.MatchType.MATCH_NONE) {
                        AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
                        match.url = prepopulatedUrl.url;
                        match.displayText = prepopulatedUrl.title;
                        if (mt == UrlUtils.MatchType.MATCH_START) {
                            match.relevance = --relevance;
                            matchePrefix.add(match);
                        } else if (mt == UrlUtils.MatchType.MATCH_CONTAINS) {
                            // This accepts a contains match while the total is at most
                            // maxPrepopulatedResults, so collection can reach one past the cap. The trim
                            // below cuts the list back to maxPrepopulatedResults.
                            if (matchePrefix.size() + matcheContains.size() <= maxPrepopulatedResults) {
                                match.relevance = --relevancePrefix;
                                matcheContains.add(match);
                            }
                        }
                        if (matchePrefix.size() >= maxPrepopulatedResults) {
                            break;
                        }
                    }
                }

                // Prefix matches go in first, so the trim removes contains matches before any
                // prefix match.
                matches.addAll(matchePrefix);
                matches.addAll(matcheContains);
                while (matches.size() > maxPrepopulatedResults) {
                    matches.remove(matches.size() - 1);
                }
            } else {
                // The first character of this normalized text selects the candidate list, so only
                // entries whose indexed host initial equals it are tried.
                String pureUrl = UrlUtils.normalizeUrl(this.input.getOriginalText(), true);
                //	空字符串没有首字符，避免越界
                if (pureUrl.isEmpty()) {
                    this.done = true;
                    return;
                }
                Character c = pureUrl.charAt(0);
                ArrayList<PrepopulatedUrl> urlList = this.urlsByInitial.get(c);
                if (urlList == null) {
                    this.done = true;
                    return;
                }

                // The first completed match gets 1499 and later ones get 499, 498, 497, so the
                // first inline completion sits far above the others.
                int topRelevance = 1500;
                int relevance = 500;
                for (PrepopulatedUrl prepopulatedUrl : urlList) {
                    // An empty filling text means this URL does not continue the typed text, so
                    // the entry is skipped.
                    String fillingText = UrlUtils.inlineCompletion(this.input.getOriginalText(), prepopulatedUrl.url);
                    if (!TextUtils.isEmpty(fillingText)) {
                        AutocompleteMatch match = new AutocompleteMatch(this.input.getOriginalText(), this.getType());
                        match.url = prepopulatedUrl.url;
                        match.displayText = prepopulatedUrl.title;
                        match.fillingText = fillingText;
                        if (this.matches.isEmpty()) {
                            topRelevance--;
                            match.relevance = topRelevance;
                        } else {
                            match.relevance = --relevance;
                        }
                        matches.add(match);
                        if (matches.size() >= maxPrepopulatedResults) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        // Also reached when matching throws, because the catch above is empty, and matches then
        // holds whatever was added before the exception.
        this.done = true;
    }

    @Override
    public void stop() {
        done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages 1 and 2 split loading from publishing. Message 1 builds new structures locally
        // and touches no fields, and only message 2 assigns them.
        switch (msg.what) {
            //	创建资源
            case 1:
                LoadedData data = new LoadedData();
                ArrayList<PrepopulatedUrl> urlList = data.urls = new ArrayList<>();
                HashMap<Character, ArrayList<PrepopulatedUrl>> urlsByInitialHm = data.urlsByInitial = new HashMap<>();
                BufferedReader reader = null;
                try {
                    // Any exception while opening or parsing, such as a malformed URL, ends the
                    // loop. The entries added so far are still sent on as message 2.
                    InputStream stream = this.context.getAssets().open("prepopulated_urls");
                    reader = new BufferedReader(new InputStreamReader(stream));

                    String line = reader.readLine();
                    int priority = 10000;
                    while (line != null) {
                        // Lines without a comma are skipped. A title may itself contain commas,
                        // because only the first comma splits the line.
                        int commaIndex = line.indexOf(',');
                        if (commaIndex != -1) {
                            String url = line.substring(0, commaIndex);
                            String title = line.substring(commaIndex + 1);
                            String host = new URL(url).getHost();
                            if (host.startsWith("www.")) {
                                host = host.substring(4);
                            }
                            Character c = host.charAt(0);
                            ArrayList<PrepopulatedUrl> iniList = urlsByInitialHm.get(c);
                            if (iniList == null) {
                                iniList = new ArrayList<>();
                                urlsByInitialHm.put(c, iniList);
                            }
                            PrepopulatedUrl prepopulatedUrl = new PrepopulatedUrl();
                            prepopulatedUrl.url = url;
                            prepopulatedUrl.title = title;
                            // Post-decrement: the first stored line gets 10000 and the next gets
                            // 9999.
                            prepopulatedUrl.priority = priority--;

                            iniList.add(prepopulatedUrl);
                            urlList.add(prepopulatedUrl);
                        }
                        line = reader.readLine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {

                    }
                }

                // Sent even after a failure, so message 2 always replaces the fields with lists
                // that may be empty or partial.
                Message mes = this.callbackHandler.obtainMessage(2, data);
                this.callbackHandler.sendMessage(mes);
                return true;

            case 2:  //	预设URL加载完毕
                // Replaces both fields from the same load.
                LoadedData dt = (LoadedData) msg.obj;
                this.urls = dt.urls;
                this.urlsByInitial = dt.urlsByInitial;
                return true;
        }

        return false;
    }
}
